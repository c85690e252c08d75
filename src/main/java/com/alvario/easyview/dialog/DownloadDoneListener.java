/*
 * When DisplaySettingsDialog resets, reapplies the speech dialog listener's defaults; a missing
 * listener or any exception is ignored.
 */
package com.alvario.easyview.dialog;

class DownloadDoneListener extends DisplaySettingsDialog.SettingsListener
{
    final SpeechSettingsDialog owner;

	DownloadDoneListener(SpeechSettingsDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onReset()
	{
		try
		{
			if (owner.getListener() != null)
				owner.getListener().applyDefaults();
		}
		catch (Exception e)
		{

		}
	}
}
