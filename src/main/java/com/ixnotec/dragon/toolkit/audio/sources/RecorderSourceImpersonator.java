package com.ixnotec.dragon.toolkit.audio.sources;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

/**
 * A {@link RecorderSource} implementation that simulates a recorder by producing silent
 * {@link AudioType#PCM_16k} chunks every 100 ms. It requires an {@link android.os.Looper} and is meant
 * to be used in tests.
 */
public class RecorderSourceImpersonator extends RecorderSource
{
	private boolean active;
	private boolean stopPending;

	public RecorderSourceImpersonator(AudioType audioType) 
	{
		// A supplied handler means no worker thread is created. Everything runs on the
		// constructing thread's Looper.
		super(audioType, new Handler());
	}
	
	@Override
	public boolean isActive()
	{
		// Overrides the closed-based check; it only reflects this class's own flag.
		return active;
	}

	@Override
	protected boolean isCodecSupported(AudioType audioType) 
	{
		return audioType.equals(AudioType.PCM_16k);
	}

	@Override
	protected boolean startRecordingInternal(AudioType at) 
	{
		if (!at.equals(AudioType.PCM_16k))
		{
			return false;
		}
		
		active = true;
		stopPending = false;
		
		final Handler handler = new Handler();
		Runnable r = new Runnable()
		{
			@Override
			public void run() 
			{
				// Each tick emits 320 zero samples.
				AudioChunk ac = new AudioChunk(AudioType.PCM_16k, new short[320]);
				handleNewAudio(ac);
				
				// A stop is only noticed on the next tick, so one more chunk is emitted after the
				// request.
				if (!stopPending)
				{
					handler.postDelayed(this, 1000/10);		
				}
				else
				{
					stopPending = false;
					active = false;
					handleSourceClosed();
				}		
			}
		};
		
		handler.postDelayed(r, 1000/10);		

		return true;
	}

	@Override
	protected void stopRecordingInternal() 
	{
		// Only raises the flag. Closing happens on the next tick.
		stopPending = true;
	}

}
