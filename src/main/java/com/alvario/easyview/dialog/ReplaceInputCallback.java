/*
 * Bridges the file chooser back to the replacement dialog: when a path is entered, it has the
 * owning TextReplaceDialog import that file, then closes the chooser, ignoring any failure to
 * dismiss, and reports the input as handled.
 */
package com.alvario.easyview.dialog;

import chooser.FileChooserListener;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

class ReplaceInputCallback extends FileChooserListener
{
  final TextReplaceDialog owner;
  final AppCompatActivity activity;
  ReplaceInputCallback(final TextReplaceDialog owner,final AppCompatActivity activity) {
    this.owner=owner;
    this.activity=activity;
  }
  @Override
  public boolean onInput(final DialogInterface dialog,final String path) {
    owner.importReplaceFile(activity,path);
    try {
      dialog.dismiss();
    }
    catch (Exception ignored) {
    }
    return true;
  }
}
