package com.ellaria.installation.base;

import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

public class MultiLineLabel extends JEditorPane {

    /** UI 'inherited' font rule - to ensure consistent fonts across UI components. */
    private static final String FONT_RULE;

    static {
        Font font = UIManager.getFont("Label.font");
        FONT_RULE = "body {" + "font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; " + "font-style: normal; " + "font-weight: normal;}";
    }

    /**
     * Constructor - just construct, no content text, yet.
     */
    public MultiLineLabel() {
        super();
        setEditable(false);
        setOpaque(false);
        setBorder(null);
        setContentType("text/html");
        HTMLEditorKit kit = (HTMLEditorKit) getEditorKit();
        kit.getStyleSheet().addRule(FONT_RULE);
    }

    /**
     * Constructor
     *
     * @param pText the text of the <code>MultiLineLabel</code>.
     */
    public MultiLineLabel(String pText) {
        this();
        setText(pText);
    }
}
