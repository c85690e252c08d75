package com.alvario.easyview.dialog;

class ConfirmListener extends TtsFilterDialog.FilterListener
{
    final SpeechSettingsDialog owner;

	ConfirmListener(SpeechSettingsDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean canClose(TtsFilterDialog sf)
	{
		// Sets the filter dialog's view again before super decides whether it may close.
		sf.setContentView();
		return super.canClose(sf);
	}
}
