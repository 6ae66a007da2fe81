/*
 * Holds the settings of a panel that collects one text value: the registry key the value is stored
 * under, an optional validator class name, a label, and whether the chosen value is logged and
 * under what name.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

public class TextFieldPanel extends BaseCustomPanel {
    private String targetKey;
    private String valueValidatorClass;
    private String label;
    private boolean logChoice;
    private String logName;

    public TextFieldPanel() {
    }

    public TextFieldPanel(DataRegistry pDataRegistry, int pPlatform) {
        super(pDataRegistry, pPlatform);
    }

    public boolean isLogChoice() {
        return logChoice;
    }

    public void setLogChoice(boolean logChoice) {
        this.logChoice = logChoice;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    /**
     * Treats logName as a message key; if resolving it throws or yields null or an empty string,
     * the raw logName is returned instead.
     */
    public String getLogName() {
        try {
            String resolvedLogName = resolveApplicationMessage(logName);
            if (resolvedLogName != null && resolvedLogName.length() > 0) {
                return resolvedLogName;
            } else {
                return logName;
            }
        } catch (Exception e) {
            return logName;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Resolves the label the same way as getLogName, falling back to the raw label.
     */
    public String getLabel() {
        try {
            String resolvedLabel = resolveApplicationMessage(label);
            if (resolvedLabel != null && resolvedLabel.length() > 0) {
                return resolvedLabel;
            } else {
                return label;
            }
        } catch (Exception e) {
            return label;
        }
    }

    public void setValueValidatorClass(String valueValidatorClass) {
        this.valueValidatorClass = valueValidatorClass;
    }

    /**
     * A fully qualified class name that the state class loads and instantiates; null or empty
     * means no validation.
     */
    public String getValueValidatorClass() {
        return valueValidatorClass;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public String getTargetKey() {
        return targetKey;
    }
}
