package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqChunkParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqEndParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqStartParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.data.Data;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.TaskQueue;

/**
 //  *This helper class simplifies uploading updates to client bundles using the cloud infrastructure.
 //  */
public class CloudDataUploader {
   private final String commandName;
    private final CloudServices cloudServices;

    /**
    //  *Implemented by the client to listen for results, error, and other events while iterating through an update request.
    //  */
    public interface UploadListener {
        /**
         //  *Called when the upload of a list has completed successfully.
         //  *@param uploader A reference to the CloudDataUploader object being used to perform this request.
         //  *@param result Contains the result received from the server.
         //  *@param grammarId The grammar ID of the list that finished uploading.
         //  *@param unchanged True if the list had no changes to upload.
         //  */
        void onSuccess(CloudDataUploader uploader, TransactionResult result, String grammarId, boolean unchanged);

        /**
         //  *Called if an error occurs while uploading a list.
         //  *If this method is called, this indicates that the upload was not successful. Any contained updates since the
         //  * previous successful update will not have taken effect.
         //  *@param uploader A reference to the CloudDataUploader object being used to perform this request.
         //  *@param error Contains information about the error.
         //  *@param grammarId The grammar ID of the list that failed to upload.
         //  */
        void onError(CloudDataUploader uploader, TransactionError error, String grammarId);
    }

    /**
     //  *Implemented by the client to listen to the result of a transaction in response to a CloudDataUploader delete call.
     //  */
    public interface DeleteListener {
        /**
         //  *Called when the delete request transaction has completed successfully.
         //  *@param uploader A reference to the CloudDataUploader object being used to perform this request.
         //  *@param result The result of the transaction.
         //  */
        void onSuccess(CloudDataUploader uploader, TransactionResult result);

        /**
         //  *Called if an error occurs during the operation of the delete request transaction.
         //  *If this method is called, this indicates that the transaction was not successful.
         //  *@param uploader A reference to the CloudDataUploader object being used to perform this request.
         //  *@param error Contains information about the error.
         //  */
        void onError(CloudDataUploader uploader, TransactionError error);
    }

    /**
    //  *Create a CloudDataUploader for updating a client bundle containing list data.
    //  *@param cloudServices The CloudServices instance that will be used to communicate with the cloud.
    //  */
    public CloudDataUploader(CloudServices cloudServices) {
        this(cloudServices, "NVC_DATA_UPLOAD_CMD");
    }

    public CloudDataUploader(CloudServices cloudServices, String commandName) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        this.cloudServices = cloudServices;
        this.taskQueue = new TaskQueue();
        this.commandName = commandName;
    }

    /**
     * Wraps a run of words as an action dictionary holding the action name and a content
     * dictionary with the list.
     */
    private static Data.Dictionary createListAction(Data.Sequence list, String action) {
        Data.Dictionary dataContent = new Data.Dictionary();
        dataContent.put("list", list);

        Data.Dictionary result = new Data.Dictionary();
        result.put("content", dataContent);
        result.put("action", action);

        return result;
    }

   private UploadSession currentSession;
   private final TaskQueue taskQueue;

    /**
     * Per-request state; each request gets a fresh instance and callbacks compare it by identity
     * with currentSession.
     */
    private static final class UploadSession {
        private WordList.WordIterator iterator;
        private boolean fullUpdate;
        private Transaction transaction;
        private boolean done;
        private int blockCount;
        private boolean chunkInProgress;
    }

    /**
     * Clearing currentSession is what makes pending callbacks and queued tasks of the old session
     * do nothing.
     */
    public void cancel() {
        if (this.currentSession != null) {
            if (this.currentSession.transaction != null) {
                this.currentSession.transaction.cancel();
            }
            this.currentSession = null;
        }
    }

    /**
    //  *Enqueues a request to delete all dynamic lists for this user.
    //  *@param listener An instance of a class implementing DeleteListener to be notified of delete success and error
    //  * events.
    //  */
    public void deleteAll(final DeleteListener listener) {
        // Starting a delete cancels any upload or delete in progress; only one session is active
        // at a time.
        cancel();
        final UploadSession session = new UploadSession();
        currentSession = session;

        final Transaction transaction = new Transaction(this.commandName, null, new Transaction.Listener() {
            @Override
            public final void onTransactionStarted(Transaction sourceTransaction) {
            }

            @Override
            public final void onTransactionResult(Transaction sourceTransaction, final TransactionResult result, boolean hasTranscription) {
                // Every callback compares its session with currentSession so that results from a
                // cancelled or superseded request are ignored.
                if(session == currentSession) {
                    currentSession = null;
                    listener.onSuccess(CloudDataUploader.this, result);
                }
            }

            @Override
            public final void onTransactionError(Transaction sourceTransaction, final TransactionError error) {
                if(session == currentSession) {
                    currentSession = null;
                    listener.onError(CloudDataUploader.this, error);
                }
            }
        }, 40000);
        session.transaction = transaction;

        // The delete is a single DATA_BLOCK with delete_all set and an empty data list, so
        // UPLOAD_DONE declares one block and no checksums.
        Data.Dictionary deleteBlock = new Data.Dictionary();
        deleteBlock.put("delete_all", 1);
        deleteBlock.put("data_list", new Data.Sequence());
        transaction.addParam(new DictionaryParam("DATA_BLOCK", deleteBlock));

        Data.Dictionary done = new Data.Dictionary();
        done.put("num_data_blocks", 1);
        done.put("checksums", new Data.Sequence());
        transaction.addParam(new DictionaryParam("UPLOAD_DONE", done));

        // All params are added and the transaction finished before it is handed to cloud services,
        // at priority 0.
        transaction.finish();
        cloudServices.addTransaction(transaction, 0);
    }

    /**
     //  * Create and enqueue an update request to push the changes from a particular client bundle to the server.
     //  * @param grammarId - The grammar ID of the client bundle to be updated.
     //  * @param type - The type of list to upload.
     //  */
    public void uploadData(final String grammarId, final String type, final WordList list, final int maxItemsToUpload, final boolean fullUpdate, int priority, final UploadListener listener) {
        Checker.checkArgForNull("grammarId", grammarId);
        Checker.checkArgForNull("type", type);
        Checker.checkArgForNull("list", list);
        Checker.checkArgForNull("listener", listener);
        Checker.checkArg("maxItemsToUpload", "greater than or equal to 0", maxItemsToUpload >= 0);
        // A new upload cancels the current session, so a request still in flight reports nothing.
        cancel();
        final UploadSession session = new UploadSession();
        currentSession = session;

        final Transaction transaction = new Transaction(this.commandName, null, new Transaction.Listener() {
            @Override
            public final void onTransactionStarted(final Transaction sourceTransaction) {
                if(session == currentSession) {
                    final WordList.WordIterator iterator = session.iterator;
                    final boolean sessionFullUpdate = session.fullUpdate;

                    final TaskQueue.Task doneStep = new TaskQueue.Task() {
                        @Override
                        public final Object runInBackground() {
                            Data.Dictionary update = new Data.Dictionary();
                            update.put("num_data_blocks", session.blockCount);

                            Data.Sequence checksums = new Data.Sequence();
                            Data.Dictionary checksum = new Data.Dictionary();
                            checksum.put("id", grammarId);
                            checksum.put("type", type);
                            // The server is given both the last accepted checksum and the checksum
                            // after this iterator's changes; acceptChanges on success is what
                            // makes the new one the accepted checksum.
                            checksum.put("current_checksum", "" + list.getAcceptedChecksum());
                            checksum.put("new_checksum", "" + iterator.getChecksum());
                            checksum.put("algorithm_id", "MD5");
                            checksums.add(checksum);
                            update.put("checksums", checksums);

                            return new DictionaryParam("UPLOAD_DONE", update);
                        }

                        @Override
                        public final void onComplete(Object param) {
                            DictionaryParam params = (DictionaryParam)param;

                            // The session is checked again after the background work, since a
                            // cancel or new request may have happened meanwhile.
                            if(CloudDataUploader.this.currentSession == session) {
                                sourceTransaction.addParam(params);
                                sourceTransaction.finish();
                            }
                        }
                    };

                    TaskQueue.Task blockStep = new TaskQueue.Task() {
                        @Override
                        public final Object runInBackground() {
                            DictionaryParam params = null;

                            // A stale session yields a null param, which onComplete then ignores.
                            if(CloudDataUploader.this.currentSession == session) {
                                // clear_all is only sent in the first block of a full update,
                                // before any sequence has started, so later chunks do not wipe
                                // items already sent.
                                boolean add = sessionFullUpdate && !session.chunkInProgress;
                                Data.Sequence actions = new Data.Sequence();
                                if(add) {
                                    Data.Dictionary clearDict = new Data.Dictionary();
                                    clearDict.put("action", "clear_all");
                                    actions.add(clearDict);
                                }
                                boolean lastAdded = true;
                                // Zero means no limit per block. With a limit of 3, the
                                // post-decrement test lets three items through and stops before
                                // reading a fourth.
                                int max = maxItemsToUpload == 0?Integer.MAX_VALUE:maxItemsToUpload;
                                Data.Sequence lastItems = new Data.Sequence();

                                while(iterator.hasNext() && max-- > 0) {
                                    WordAction action = iterator.next();
                                    // Consecutive words with the same added state are batched into
                                    // one action, so add, add, remove, add yields three actions:
                                    // add of two, remove of one, add of one.
                                    if(lastAdded != action.isAdded() && lastItems.size() > 0) {
                                        actions.add(createListAction(lastItems, lastAdded?"add":"remove"));
                                        lastItems = new Data.Sequence();
                                    }

                                    Word word = action.getWord();
                                    lastAdded = action.isAdded();
                                    // Contacts are sent as dictionaries, using the word's custom
                                    // form or else a dictionary holding only its surface form as
                                    // full_name; other types send the surface form string.
                                    if(type.equals("contacts")) {
                                        Data.Dictionary contact = word.getCustomForm();
                                        if(contact == null) {
                                            contact = new Data.Dictionary();
                                            contact.put("full_name", word.getSurfaceForm());
                                        }
                                        lastItems.add(contact);
                                    } else {
                                        lastItems.add(word.getSurfaceForm());
                                    }
                                }

                                if(lastItems.size() > 0) {
                                    actions.add(createListAction(lastItems, lastAdded?"add":"remove"));
                                }

                                Data.Dictionary dictionary = new Data.Dictionary();
                                Data.Sequence dataList = new Data.Sequence();
                                Data.Dictionary item = new Data.Dictionary();
                                item.put("id", grammarId);
                                item.put("type", type);
                                item.put("actions", actions);
                                dataList.add(item);
                                dictionary.put("data_list", dataList);
                                boolean hasNext = session.iterator != null && session.iterator.hasNext();
                                // Block framing depends on whether items remain: the first of
                                // several blocks is a SeqStart, middle blocks are SeqChunk, the
                                // last is SeqEnd, and a lone block is a plain DictionaryParam.
                                // chunkInProgress records that a sequence is open.
                                if(session.chunkInProgress) {
                                    if(hasNext) {
                                        params = new SeqChunkParam("DATA_BLOCK", dictionary);
                                    } else {
                                        params = new SeqEndParam("DATA_BLOCK", dictionary);
                                        session.chunkInProgress = false;
                                    }
                                } else if(hasNext) {
                                    params = new SeqStartParam("DATA_BLOCK", dictionary);
                                    session.chunkInProgress = true;
                                } else {
                                    params = new DictionaryParam("DATA_BLOCK", dictionary);
                                }
                            }

                            return params;
                        }

                        @Override
                        public final void onComplete(Object param) {
                            DictionaryParam params = (DictionaryParam)param;

                            if(CloudDataUploader.this.currentSession == session) {
                                // blockCount counts every DATA_BLOCK added and is sent later as
                                // num_data_blocks.
                                ++session.blockCount;
                                sourceTransaction.addParam(params);
                                // While a sequence is open this same task is queued again for the
                                // next block; once it closes, doneStep sends UPLOAD_DONE and
                                // finishes the transaction.
                                if(session.chunkInProgress) {
                                    CloudDataUploader.this.taskQueue.enqueue(this);
                                } else {
                                    CloudDataUploader.this.taskQueue.enqueue(doneStep);
                                }
                            }
                        }
                    };

                    CloudDataUploader.this.taskQueue.enqueue(blockStep);
                }
            }

            @Override
            public final void onTransactionResult(Transaction sourceTransaction, TransactionResult result, boolean more) {
                if(session == currentSession) {
                    if(session.iterator != null) {
                        // Changes are only accepted once the server has returned a result, so a
                        // failed or cancelled upload leaves them to be sent again.
                        session.iterator.acceptChanges();
                    }
                    currentSession = null;
                    listener.onSuccess(CloudDataUploader.this, result, grammarId, false);
                }
            }

            @Override
            public final void onTransactionError(Transaction sourceTransaction, TransactionError error) {
                // The done flag marks a cancel made because nothing changed, so the resulting
                // error is reported as a success with a null result and unchanged set to true; any
                // other error discards the pending iterator changes. Only the current session
                // reports, so a cancelled or superseded request stays silent.
                if(session.done) {
                    if(session == currentSession) {
                        currentSession = null;
                        listener.onSuccess(CloudDataUploader.this, (TransactionResult)null, grammarId, true);
                    }
                } else {
                    if(session.iterator != null) {
                        session.iterator.discardChanges();
                    }

                    if(session == currentSession) {
                        currentSession = null;
                        listener.onError(CloudDataUploader.this, error, grammarId);
                    }
                }

            }
        }, 40000, false);
        session.transaction = transaction;
        cloudServices.addTransaction(transaction, priority);
        this.taskQueue.enqueue(new TaskQueue.Task() {
            @Override
            public final Object runInBackground() {
                Object pair = null;
                // A full upload is used when the caller asks for it or the list requires it;
                // otherwise only modified words are sent.
                boolean full = fullUpdate || list.fullUpdateRequired();
                WordList.WordIterator iterator = full?list.getFullIterator():list.getModifiedIterator();
                if(full || iterator.hasNext()) {
                    pair = new Pair(iterator, Boolean.valueOf(full));
                } else {
                    // With nothing to send, the iterator's changes are discarded before returning
                    // null.
                    iterator.discardChanges();
                }

                return pair;
            }

            @Override
            public final void onComplete(Object param) {
                Pair p = (Pair)param;
                if(session == currentSession) {
                    // A null pair means neither a full upload nor any modified words, so the
                    // transaction is cancelled with done set instead of being enabled.
                    if(p == null) {
                        session.done = true;
                        transaction.cancel();
                    } else {
                        CloudDataUploader.this.currentSession.iterator = (WordList.WordIterator)p.first;
                        CloudDataUploader.this.currentSession.fullUpdate = ((Boolean)p.second).booleanValue();
                        // The transaction was created disabled and is only enabled here, once the
                        // iterator and full-update flag are stored on the session for
                        // onTransactionStarted to read.
                        CloudDataUploader.this.currentSession.transaction.enable();
                    }
                }

            }
        });
    }
}
