package com.valtalio.goalist.checklist;

import android.content.Context;
import android.text.Html;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;

/**
 * The int flags are three-state: 10 is on, 20 is off, and any other value (0 by default) follows
 * the global preference.
 */
public class ViewSettings {

    private int enableHtml;

    private int showAmd;
    private int showUtn;
    private String header;
    private String footer;

    private int fontSize;

    private int simplifiedHtml;
    private int lineSpacing;

    private int maxRows = 10;
    private String theme;

    public ViewSettings() {

    }

    /**
     * Two null settings also count as different. Theme is not compared.
     */
    public static boolean isSameAs(ViewSettings style1, ViewSettings style2) {

        if(style1 == null && style2 == null) {
            return false;
        }

        if(style1 == null && style2 != null) {
            return false;
        }

        if(style1 != null && style2 == null) {
            return false;
        }

        // Headers and footers are equal when both are null or both hold equal text.
        if(style1.getFooter() == null && style2.getFooter() != null) {
            return false;
        } else if(style1.getFooter() != null && style2.getFooter() == null) {
            return false;
        } else if(style1.getFooter() != null && style2.getFooter() != null && !style1.getFooter().equals(style2.getFooter())) {
            return false;
        }

        if(style1.getHeader() == null && style2.getHeader() != null) {
            return false;
        } else if(style1.getHeader() != null && style2.getHeader() == null) {
            return false;
        } else if(style1.getHeader() != null && style2.getHeader() != null && !style1.getHeader().equals(style2.getHeader())) {
            return false;
        }

        if(style1.getFontSize() != style2.getFontSize()) {
            return false;
        }


        if(style1.getLineSpacing() != style2.getLineSpacing()) {
            return false;
        }

        if(style1.getMaxRows() != style2.getMaxRows()) {
            return false;
        }

        if(style1.getShowAmd() != style2.getShowAmd()) {
            return false;
        }

        if(style1.getShowUtn() != style2.getShowUtn()) {
            return false;
        }

        if(style1.getEnableHtml() != style2.getEnableHtml()) {
            return false;
        }

        if(style1.getSimplifiedHtml() != style2.getSimplifiedHtml()) {
            return false;
        }

        return true;
    }


    public boolean isShowAmd(Context ctx) {
        if(getShowAmd() == 10) {
            return true;
        }  else if(getShowAmd() == 20) {
            return false;
        }
        return Conf.getBooleanPref(ctx, PrefKey.SN_SHOW_AMD.name());
    }

    /**
     * The boolean flag setters always store 10 or 20, which overrides the global preference.
     */
    public void setShowUtnFlag(boolean showUtn) {
        this.showUtn = showUtn ? 10 : 20;
    }

    public boolean isShowUtn(Context ctx) {
        if(getShowUtn() == 10) {
            return true;
        }  else if(getShowUtn() == 20) {
            return false;
        }
        return Conf.getBooleanPref(ctx, PrefKey.SN_SHOW_UTN.name());
    }

    public boolean isSimplifiedHtml(Context ctx) {
        if(getSimplifiedHtml() == 10) {
            return true;
        }  else if(getSimplifiedHtml() == 20) {
            return false;
        }
        return Conf.getBooleanPref(ctx, PrefKey.SN_SIMPLIFIED_HTML.name());
    }

    public void setSimplifiedHtmlFlag(boolean simplifiedHtml) {
        this.simplifiedHtml = simplifiedHtml ? 10 : 20;
    }

    /**
     * The flag setters ignore values other than 10 and 20, so a source still at 0 leaves the
     * target's flag as it was. Theme is not copied.
     */
    public void copyFrom(ViewSettings viewStyle) {
        setFontSize(viewStyle.getFontSize());
        setLineSpacing(viewStyle.getLineSpacing());
        setFooter(viewStyle.getFooter());
        setMaxRows(viewStyle.getMaxRows());
        setHeader(viewStyle.getHeader());
        setShowAmd(viewStyle.getShowAmd());
        setShowUtn(viewStyle.getShowUtn());
        setEnableHtml(viewStyle.getEnableHtml());
        setSimplifiedHtml(viewStyle.getSimplifiedHtml());
    }

    public void setEnableHtmlFlag(boolean enableHtml) {
        this.enableHtml = enableHtml ? 10 : 20;
    }

    public boolean isEnableHtml(Context ctx) {
        if(getEnableHtml() == 10) {
            return true;
        }  else if(getEnableHtml() == 20) {
            return false;
        }

        return Conf.getBooleanPref(ctx, PrefKey.SN_ENABLE_HTML.name());
    }

    public String getHeader() {
        return header;
    }

    public int getEnableHtml() {
        return enableHtml;
    }

    public String getTheme() {
        return theme;
    }

    public String getThemeName() {
        return theme;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getShowAmd() {
        return showAmd;
    }

    public int getShowUtn() {
        return showUtn;
    }

    public int getSimplifiedHtml() {
        return simplifiedHtml;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public String getFooter() {
        return footer;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Rejects anything but 10 and 20, so this setter cannot return a flag to following the
     * preference.
     */
    public void setEnableHtml(int enableHtml) {
        if(enableHtml != 10 && enableHtml != 20) {
            return;
        }
        this.enableHtml = enableHtml;
    }

    public void setTheme(String themeName) {
        this.theme = themeName;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setShowAmd(int showAmd) {
        if(showAmd != 10 && showAmd != 20) {
            return;
        }
        this.showAmd = showAmd;
    }

    public void setShowUtn(int showUtn) {
        if(showUtn != 10 && showUtn != 20) {
            return;
        }
        this.showUtn = showUtn;
    }

    public void setSimplifiedHtml(int simplifiedHtml) {
        if(simplifiedHtml != 10 && simplifiedHtml != 20) {
            return;
        }
        this.simplifiedHtml = simplifiedHtml;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public void setShowAmdFlag(boolean showAmd) {
        this.showAmd = showAmd ? 10 : 20;
    }

    public void setText(String text) {
        setFooter(text);
    }

    public void setTaskId(int taskId) {
        setLineSpacing(taskId);
    }

    public boolean isAmdShown(Context ctx) {
        return isShowAmd(ctx);
    }

    public boolean isUtnShown(Context ctx) {
        return isShowUtn(ctx);
    }

    /**
     * The footer text with any HTML markup removed.
     */
    public String getPlainText() {
        return footer == null ? "" : Html.fromHtml(footer).toString();
    }
}
