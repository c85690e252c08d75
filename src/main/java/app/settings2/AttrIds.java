/*
 * Groups theme attribute resource ids into int arrays, one per widget kind: common colors, switch,
 * button, dialog, edit field, list, toolbar, spinner and text. The class holds only these static
 * arrays and is abstract, so it cannot be instantiated directly. No code here reads the arrays;
 * their contents and order are all it defines.
 */
package app.settings2;

import com.alvario.easyview.R;

public abstract class AttrIds {
    /**
     * Entries here, as in most of the arrays below, are in alphabetical order of attribute name.
     * Inserting an id shifts the index of every later entry, so code that reads values by position
     * must change with it.
     */
    public static final int[] styleCommon = {R.attr.colorAccentLight, R.attr.colorPrimaryDarkLight, R.attr.colorPrimaryLight, R.attr.textColorAlertDialogListItem, R.attr.textColorHighlight, R.attr.textColorListViewLight, R.attr.textColorListViewLightReverse, R.attr.textColorLowerLight, R.attr.textColorMidLight, R.attr.textColorMidReverse, R.attr.textColorPrimaryDisableOnly, R.attr.textColorPrimaryDisableOnlyLight, R.attr.textColorPrimaryLight, R.attr.textColorPrimaryLightInverse, R.attr.textColorSecondary, R.attr.textColorSecondaryDisableOnly, R.attr.textColorSecondaryInverse, R.attr.textColorSecondaryInverseDisableOnly, R.attr.textColorTabSelected};
    /**
     * Arrays of one element, like this one and styleText, still have to be passed as arrays
     * wherever an attribute set is expected.
     */
    public static final int[] styleSwitch = {R.attr.thumbTextPadding};
    public static final int[] styleButton = {R.attr.buttonSize, R.attr.colorButtonNormal, R.attr.drawableStartCompat, R.attr.drawableTint, R.attr.height, R.attr.iconSize, R.attr.normalIcon, R.attr.pressedIcon, R.attr.srcCompat, R.attr.useScalableDrawable, R.attr.width, R.attr.widthRatio};
    public static final int[] styleDialog = {R.attr.list, R.attr.listItemLayout, R.attr.listLayout, R.attr.multiChoiceItemLayout, R.attr.showTitle, R.attr.singleChoiceItemLayout, R.attr.windowActionBar, R.attr.windowActionBarOverlay, R.attr.windowActionModeOverlay, R.attr.windowFixedHeightMajor, R.attr.windowFixedHeightMinor, R.attr.windowFixedWidthMajor, R.attr.windowFixedWidthMinor, R.attr.windowMinWidthMajor, R.attr.windowMinWidthMinor};
    public static final int[] styleEdit = {R.attr.colorPrimary, R.attr.colorSecondary, R.attr.panelBackground, R.attr.textColorHint, R.attr.textColorPrimaryDisableAll};
    /**
     * The largest group, with twenty-one ids. It mixes behavior flags such as autoCollapse and
     * transcriptMode with the list text colors.
     */
    public static final int[] styleList = {R.attr.allowSingleTap, R.attr.autoCollapse, R.attr.centerWidth, R.attr.checkable, R.attr.checkboxStyle, R.attr.collapseOnLongPress, R.attr.divider, R.attr.indentRatio, R.attr.menuText, R.attr.menuTitle, R.attr.openOnLongPress, R.attr.padding, R.attr.stackFromBottom, R.attr.textActivatedSize, R.attr.textColorListView, R.attr.textColorListViewReverse, R.attr.textColorListViewSecondary, R.attr.textColorListViewSecondaryReverse, R.attr.textColorListViewSelected, R.attr.textColorListViewSelectedReverse, R.attr.transcriptMode};
    public static final int[] styleToolbar = {R.attr.background, R.attr.menu, R.attr.popupTheme, R.attr.title};
    public static final int[] styleSpinner = {R.attr.dropDownHeight, R.attr.dropDownWidth, R.attr.listPopupWindowStyle};
    public static final int[] styleText = {R.attr.textSize};
}
