/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.alvario.easyview.dialog;

public abstract class DialogBase {
}
