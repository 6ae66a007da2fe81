/*
 * Builds the final uninstall screen: an optional reboot question with yes and no radio buttons,
 * then a styled line telling the user to click Finish. setUserInput("reboot", ...) must come
 * before initialize, because initialize reads rebootOption to decide whether to add the question.
 * getUserInput then reports whether yes is selected.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.base.MultiLineLabel;
import com.ellaria.installation.logging.SwLogger;

import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class DeinstallSummaryPanelSwingImpl extends BaseCustomPanelSwingImpl
{
   private boolean rebootOption = false;
   private JRadioButton b1;
   private JRadioButton b2;
   
   public DeinstallSummaryPanelSwingImpl()
   {
   }
   
   /**
    * Before initialize, or when no reboot question was built, b1 is null and the answer is false;
    * otherwise it is the yes button's state, autoboxed.
    */
   public Object getUserInput(String name)
   {
      if (name.equals("reboot") && b1 != null)
         return b1.isSelected();
      else
         return Boolean.FALSE;
   }     

   public void setUserInput(String name, Object value)
   {
      // The value must be a Boolean; null or another type throws here.
      if (name.equals("reboot"))
         rebootOption = ((Boolean)value).booleanValue();
   }

   public void initialize()
   {
      Box content = Box.createVerticalBox();
      if(rebootOption)
      {
         Box box = Box.createVerticalBox();
         box.setOpaque(false);
         JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
         p.setOpaque(false);
         p.add(box);

         box.add(Box.createVerticalStrut(16));
         MultiLineLabel mll = new MultiLineLabel(getCustomPanel().resolveApplicationMessage("deinstallSummaryPanel.reboot.message"));
         box.add(mll);
         box.add(Box.createVerticalStrut(16));

         JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 16));
         Box box2 = Box.createVerticalBox();
         box2.setOpaque(false);

         ButtonGroup bg = new ButtonGroup();

         b1 = new JRadioButton(getCustomPanel().resolveApplicationMessage("deinstallSummaryPanel.reboot.yes"));
         bg.add(b1);
         box2.add(b1);

         b2 = new JRadioButton(getCustomPanel().resolveApplicationMessage("deinstallSummaryPanel.reboot.no"));
         bg.add(b2);
         box2.add(b2);

         // Yes is preselected, so getUserInput returns true unless the user picks no; the
         // ButtonGroup keeps the two choices exclusive.
         b1.setSelected(true);

         p2.add(box2);
         box.add(p2);
         content.add(p);
      } //End of If
      JTextPane textPane = new JTextPane();
      StyledDocument doc = textPane.getStyledDocument();
      Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
      Style regular = doc.addStyle("regular", def);
      // The font family is set on the default style after regular was derived from it; regular and
      // bold resolve attributes through their parent chain, so both still pick up Dialog.
      StyleConstants.setFontFamily(def, "Dialog");
      Style bold = doc.addStyle("bold", regular);
      StyleConstants.setBold(bold, true);
      try { 
         // Each insert appends at the current length, so the sentence builds in order with only
         // "Finish" in bold.
         doc.insertString(doc.getLength(), "Click ", doc.getStyle("regular"));
         doc.insertString(doc.getLength(), "Finish ", doc.getStyle("bold"));
         doc.insertString(doc.getLength(), "to close the window.", doc.getStyle("regular")); 
      } catch (BadLocationException e) { 
        SwLogger.warning("Exception caught", e);
      }       
      textPane.setOpaque(false);
      textPane.setEditable(false);
      content.add(textPane);
      setContentPane(content);
   }
}
