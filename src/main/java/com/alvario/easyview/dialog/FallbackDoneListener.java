/*
 * When SettingsDialog2 is shown, reapplies the speech dialog listener's defaults, ignoring a
 * missing listener or any exception.
 */
package com.alvario.easyview.dialog;

class FallbackDoneListener extends SettingsDialog2.SettingsListener
{
    final SpeechSettingsDialog owner;

	FallbackDoneListener(SpeechSettingsDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onShown()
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
