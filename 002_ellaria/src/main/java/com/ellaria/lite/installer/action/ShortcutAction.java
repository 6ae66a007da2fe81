package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ShortCutService;
import com.ellaria.installation.services.ShortCutServiceFactory;

import java.io.File;

/**
 * Shortcut action of the installation.
 *
 */
public class ShortcutAction extends BaseCustomAction {

    /**
     * mTargetPath   is the absolute path to the exe file
     */
    private String mTargetPath;


    /**
     * mLinkPath The path to where the shortcut should be created.
     */
    private String mLinkPath;

    /**
     * mTooltip   A description of the link. 
     */
    private String mTooltip;

    /**
     * mArgument arguments to the EXE file.
     */
    private String mArgument;

    /**
     * mIconPath absolute location of the icon
     */
    private String mIconPath;

    /**
     * mIconIndex index to the icon
     */
    private int mIconIndex;

    /**
     * Creates the shortcut, creating the parent directories of the link if needed.
     */
    @Override 
    public void execute() {

        // create the parent links if needed
        File link = new File(safeResolve(mLinkPath));
        File directory = link.getParentFile();
        boolean isDir = directory != null && (directory.mkdirs() || directory.isDirectory());
        if (!isDir) {
            if (directory != null) {
                SwLogger.severe("Unable to make directory: "
                        + directory.getName());
            }
        }

        String arg = safeResolve(mArgument);

        // if the argument is an existing file, use its path
        File argumentFile = new File(arg);
        if (argumentFile.exists()) {
            arg = argumentFile.toString();
        }

        ShortCutService service = ShortCutServiceFactory.getInstance()
                .getShortCutService();
        service.CreateShortcut(safeResolve(mTargetPath), link.toString(),
                safeResolve(mTooltip), arg, safeResolve(mIconPath), mIconIndex);
    }

    /**
     * safeResolve resolves the string, returning an empty string for null.
     * @param pString path
     * @return resolved path
     */
    public String safeResolve(final String pString) {
        if (pString != null) {
            return resolve(pString);
        }
        return "";
    }

    /**
     * getTargetPath returns target path name for which shortcut need to be created.
     * @return target path
     */
    public String getTargetPath() {
        return mTargetPath;
    }

    /**
     * setTargetPath sets target path name for which shortcut need to be created.
     * @param pTargetPath target path
     */
    public void setTargetPath(final String pTargetPath) {
        mTargetPath = pTargetPath;
    }

    /**
     * getLinkPath returns link path name for which shortcut need to be created.
     * @return mLinkPath link path
     */
    public String getLinkPath() {
        return mLinkPath;
    }

    /**
     * setLinkPath sets link path name for which shortcut need to be created.
     * @param pLinkPath link path
     */
    public void setLinkPath(final String pLinkPath) {
        mLinkPath = pLinkPath;
    }

    /**
     * getTooltip method returns the tooltip for the link. 
     * @return the tooltip
     */
    public String getTooltip() {
        return mTooltip;
    }

    /**
     * setTooltip method sets the tooltip for the link. 
     * @param pTooltip A description of the link.
     */
    public void setTooltip(final String pTooltip) {
        mTooltip = pTooltip;
    }

    /**
     * getArgument returns argument passed to any executeable file(exe).
     * @return argument argument passed to any executeable file(exe).
     */
    public String getArgument() {
        return mArgument;
    }

    /**
     * setArgument sets argument passed to any executeable file(exe).
     * @param pArgument argument passed to any executeable file(exe).
     */
    public void setArgument(final String pArgument) {
        mArgument = pArgument;
    }

    /**
     * getIconPath returns location of the icon.
     * @return icon path location of the icon.
     */
    public String getIconPath() {
        return mIconPath;
    }

    /**
     * setIconPath sets path location of the icon.
     * @param pIconPath location of the icon.
     */
    public void setIconPath(final String pIconPath) {
        mIconPath = pIconPath;
    }

    /**
     * getIconIndex returns index to the icon.
     * @return icon index index to the icon.
     */
    public int getIconIndex() {
        return mIconIndex;
    }

    /**
     * setIconIndex sets the index to the icon.
     * @param pIconIndex index to the icon.
     */
    public void setIconIndex(final int pIconIndex) {
        mIconIndex = pIconIndex;
    }
}
