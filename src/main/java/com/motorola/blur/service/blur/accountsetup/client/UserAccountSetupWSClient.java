/*
 * Sends account-setup requests (new user, password or token login, login and password changes,
 * forgotten password, session validation, device restore, logout, verification email and status,
 * account verification) to a separate service as broadcasts. Creating the client starts that
 * service first. Each method checks its required arguments for null and builds the matching WS
 * Request. It then broadcasts the request's intent through one private helper. The only shared
 * state is the context. The returned ErrorCodes report only the argument check, never the server's
 * answer.
 */
package com.motorola.blur.service.blur.accountsetup.client;

import android.content.Context;
import android.content.Intent;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.accountsetup.ForgotUserPasswordWS;
import com.motorola.blur.service.blur.accountsetup.GetVerifiedStatusWS;
import com.motorola.blur.service.blur.accountsetup.NewUserAccountWS;
import com.motorola.blur.service.blur.accountsetup.NewUserLoginWS;
import com.motorola.blur.service.blur.accountsetup.NewUserPasswordWS;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.RequestVerificationEmailWS;
import com.motorola.blur.service.blur.accountsetup.RestoreDeviceWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.blur.service.blur.accountsetup.ValidateUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.VerifyAccountWS;

public class UserAccountSetupWSClient implements IUserAccountSetupWSClient {

    /**
     * Package the start intent is limited to, so only that package's service is started.
     */
    private static final String CCE_APK_PACKAGE_NAME = "com.motorola.ccc.cce";
    private static final String START_BLUR_SERVICES = "com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES";
    /**
     * Permission a receiver must hold to get any of the request broadcasts.
     */
    private static final String INTERACT_BLUR_SERVICE = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    /**
     * Set once in the constructor; used both to start the service and to send every broadcast.
     */
    protected Context mCtx;

    /**
     * Each construction calls startService again, so building the client is what starts the
     * service side.
     */
    protected UserAccountSetupWSClient(Context context) {
        mCtx = context;
        Intent starter = new Intent(START_BLUR_SERVICES);
        // Without a package the intent would be implicit, and Android rejects implicit intents in
        // startService on current releases.
        starter.setPackage(CCE_APK_PACKAGE_NAME);
        mCtx.startService(starter);
    }

    @Override
    public ErrorCodes newUser(String userId, String passWord, String email) {
        ErrorCodes result;
        // Every argument is required; one null returns InvalidParamsError and nothing is
        // broadcast. None only means the request was sent, not that the account was created.
        if (userId == null || passWord == null || email == null)
            result = ErrorCodes.InvalidParamsError;
        else {
            NewUserAccountWS.Request request =
                new NewUserAccountWS.Request(userId, passWord, email);
            sendBroadcast(request.getIntent());
            result = ErrorCodes.None;
        }
        return result;
    }

    /*
     * The provided login can not be null.
     */
    @Override
    public ErrorCodes loginUser(String login, String passWord, final boolean restoreDevice) {
        ErrorCodes result;
        if (login == null || passWord == null)
            result = ErrorCodes.InvalidParamsError;
        else {
            // The token, profile and account-info slots are null, so this request carries only the
            // login, the password and the restore flag.
            NewUserSessionWS.Request request =
                    new NewUserSessionWS.Request(login, passWord,
                    /* facebookToken = */null, /* tsToken = */null,
                    /* profile = */null, /* fbAccountInfo = */null, restoreDevice);
            sendBroadcast(request.getIntent());
            result = ErrorCodes.None;
        }
        return result;
    }


    /*
     * The provided login can not be null.
     */
    @Override
    public ErrorCodes loginUser(String login, String externalToken, String tsToken,
            MotoAccount.UserProfile profile, MotoAccount.AccountInfo fbAccountInfo, final boolean restoreDevice) {
        ErrorCodes result;
        // Profile and fbAccountInfo are not checked and may be null; they are passed to the
        // request unchanged.
        if (login == null || externalToken == null || tsToken == null)
            result = ErrorCodes.InvalidParamsError;
        else {
            NewUserSessionWS.Request request =
                    new NewUserSessionWS.Request(login, /*password = */null, externalToken,
                            tsToken, profile, fbAccountInfo, restoreDevice);
            sendBroadcast(request.getIntent());
            result = ErrorCodes.None;
        }
        return result;
    }

    @Override
    public ErrorCodes changeLogin(String newLogin) {
        ErrorCodes result;
        if (newLogin == null)
            result = ErrorCodes.InvalidParamsError;
        else {
            NewUserLoginWS.Request request = new NewUserLoginWS.Request(newLogin);
            sendBroadcast(request.getIntent());
            result = ErrorCodes.None;
        }
        return result;
    }

    @Override
    public ErrorCodes changePassword(String activePassword, String newPassword) {
        ErrorCodes result;
        // Both the current and the new password are needed; either one null rejects the call.
        if (activePassword == null || newPassword == null)
            result = ErrorCodes.InvalidParamsError;
        else {
            NewUserPasswordWS.Request request =
                new NewUserPasswordWS.Request(activePassword, newPassword);
            sendBroadcast(request.getIntent());
            result = ErrorCodes.None;
        }
        return result;
    }

    @Override
    public ErrorCodes forgotPassword(final String login)  {
        ErrorCodes result;
        // The login is the only input; a null one returns InvalidParamsError without a broadcast.
        if (login == null)
            result = ErrorCodes.InvalidParamsError;
        else {
            final ForgotUserPasswordWS.Request request = new ForgotUserPasswordWS.Request(login);
            sendBroadcast(request.getIntent());
            result = ErrorCodes.None;
        }
        return result;
    }

    @Override
    public ErrorCodes validateSession(final String tsUserName, final String tsSessionId) {
        ErrorCodes result;
        // Both the user name and the session id must be present for the request to be sent.
        if ((tsUserName == null) || (tsSessionId == null))
            result = ErrorCodes.InvalidParamsError;
        else {
            final ValidateUserSessionWS.Request request =
                    new ValidateUserSessionWS.Request(tsUserName, tsSessionId);
            sendBroadcast(request.getIntent());
            result = ErrorCodes.None;
        }
        return result;
    }

    @Override
    public ErrorCodes restoreDevice(final String cloudToken) {
        ErrorCodes result;
        // A null cloud token is rejected before any request is built.
        if (cloudToken == null)
            result = ErrorCodes.InvalidParamsError;
        else {
            final RestoreDeviceWS.Request request = new RestoreDeviceWS.Request(cloudToken);
            sendBroadcast(request.getIntent());
            result = ErrorCodes.None;
        }
        return result;
    }

    @Override
    public ErrorCodes logoutUser() {
        // Takes no input, so it always broadcasts and always returns None.
        final UserLogoutWS.Request request = new UserLogoutWS.Request();
        sendBroadcast(request.getIntent());
        return ErrorCodes.None;
    }

    @Override
    public ErrorCodes requestVerificationEmail() {
        // Like logoutUser, this has no argument check and returns None in every case.
        final RequestVerificationEmailWS.Request request =
                new RequestVerificationEmailWS.Request();
        sendBroadcast(request.getIntent());
        return ErrorCodes.None;
    }

    @Override
    public ErrorCodes getVerifiedStatus() {
        final GetVerifiedStatusWS.Request request = new GetVerifiedStatusWS.Request();
        sendBroadcast(request.getIntent());
        return ErrorCodes.None;
    }

    @Override
    public ErrorCodes verifyAccount(String pin) {
        // Returns None in every case; the pin goes into the request as given.
        final VerifyAccountWS.Request request = new VerifyAccountWS.Request(pin);
        sendBroadcast(request.getIntent());
        return ErrorCodes.None;
    }

    /**
     * Every request passes through here. Delivery is asynchronous, so any result reaches the app
     * through other broadcasts, not through these return values.
     */
    private void sendBroadcast(Intent intent) {
        mCtx.sendBroadcast(intent, INTERACT_BLUR_SERVICE);
    }
}
