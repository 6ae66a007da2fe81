/*
 * Builds the last installer screen and connects it to the shared reboot service. The reboot flag
 * is read from that service when the panel is constructed and may be replaced through
 * setUserInput. initialize then reads the flag once to decide whether to show a reboot message
 * with Yes and No radio buttons above the closing text. Clicks on either button write the choice
 * straight back to the reboot service, while getUserInput reports the Yes state to callers. The
 * closing styled text is added in every case.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RebootServiceFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Description: Installation Summary Panel UI implementation
 * 
 */
public class InstallationSummaryPanelSwingImpl extends BaseCustomPanelSwingImpl
{
  /**
   * Read from the reboot service when the panel is constructed; setUserInput must run before
   * initialize for an override to change what is drawn.
   */
  private boolean rebootOption = 
    RebootServiceFactory.getInstance().getRebootService().isRebootRequired();
    
  /**
   * The 'Yes' button.
   */
  private JRadioButton yesButton;
    
  /**
   * The 'No' button.
   */
  private JRadioButton noButton;
  
  /**
   * Reports the Yes state for "reboot" only when the buttons exist; before initialize, or when it
   * ran with the flag false, the answer is FALSE. A null name throws NullPointerException.
   */
  public Object getUserInput(String name) {
    if (name.equals("reboot") && yesButton != null) {
      return new Boolean(yesButton.isSelected());
    }
    return Boolean.FALSE;
  }

  /**
   * Sets the user input.
   *
   * @param name The name.
   * @param value The value.
   */
  public void setUserInput(String name, Object value)
  {
    // The cast expects a Boolean: another type throws ClassCastException and null throws
    // NullPointerException. It only affects a later initialize, not a panel already built.
    if (name.equals("reboot"))
      rebootOption = ((Boolean)value).booleanValue();
  }

  /**
   * Initializes the panel.
   */
  public void initialize() {    
    // Stacks the reboot section, when present, above the summary text and becomes the content pane
    // at the end.
    Box content = Box.createVerticalBox();
    if (rebootOption) {
      SwLogger.info("Reboot option is TRUE");
      Box box = Box.createVerticalBox();
      box.setOpaque(false);
      
      // create panel to hold message and buttons
      JPanel rebootPanel = new JPanel(new BorderLayout());
      rebootPanel.setOpaque(false);
      
      // create panel to hold message
      JPanel messagePanel = new JPanel(new BorderLayout());
      messagePanel.setOpaque(false);
      // The 16-pixel strut puts space above the message label.
      messagePanel.add(Box.createVerticalStrut(16), BorderLayout.NORTH);

      // create label with instructions
      JLabel messageLabel = new JLabel(
        htmlify(getCustomPanel().resolveApplicationMessage("installationSummaryPanel.reboot.message")));
      messagePanel.add(messageLabel, BorderLayout.SOUTH);
      rebootPanel.add(messagePanel, BorderLayout.NORTH);
        
      // create panel to hold buttons
      JPanel optionsPanel = new JPanel(new BorderLayout());
      optionsPanel.setOpaque(false);
      // The west strut indents the buttons by 16 pixels, and the north strut leaves 16 pixels
      // between the message and the buttons.
      optionsPanel.add(Box.createHorizontalStrut(16), BorderLayout.WEST);
      optionsPanel.add(Box.createVerticalStrut(16), BorderLayout.NORTH);

      Box buttonBox = Box.createVerticalBox();
      buttonBox.setOpaque(false);

      // setup radio buttons
      ButtonGroup group = new ButtonGroup();
      yesButton = new JRadioButton(
        getCustomPanel().resolveApplicationMessage("installationSummaryPanel.reboot.yes"));
      yesButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          // Runs on each click and copies the Yes state to the reboot service; because of the
          // group, a click on Yes leaves it selected, so true is written.
          if (yesButton.isSelected())
            RebootServiceFactory.getInstance().getRebootService().setRebootRequired(
              true);
          else
            RebootServiceFactory.getInstance().getRebootService().setRebootRequired(
              false);
        }
      });
      yesButton.setOpaque(false);
      group.add(yesButton);
      buttonBox.add(yesButton);
        
      noButton = new JRadioButton(
        getCustomPanel().resolveApplicationMessage("installationSummaryPanel.reboot.no"));
      noButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          // Mirrors the Yes listener: selecting No clears the reboot requirement.
          if (noButton.isSelected())
            RebootServiceFactory.getInstance().getRebootService().setRebootRequired(false);
          else
            RebootServiceFactory.getInstance().getRebootService().setRebootRequired(true);
        }
      });
         
      noButton.setOpaque(false);
      group.add(noButton);
      buttonBox.add(noButton);

      // default to 'yes'
      yesButton.setSelected(true);
        
      // Selecting Yes by default fires no action event, so the reboot service keeps its current
      // value until the user clicks a button.
      optionsPanel.add(buttonBox, BorderLayout.CENTER);
        
      rebootPanel.add(optionsPanel, BorderLayout.CENTER);
        
      content.add(rebootPanel);
    }
    
    // add summary at the end
    JTextPane textPane = new JTextPane();
    StyledDocument doc = textPane.getStyledDocument();
    Style def = StyleContext.getDefaultStyleContext()
                            .getStyle(StyleContext.DEFAULT_STYLE);
    Style regular = doc.addStyle("regular", def);
 
    // regular has def as its parent, so this Dialog family set afterwards is still inherited by
    // regular and bold.
    StyleConstants.setFontFamily(def, "Dialog");
    // bold inherits from regular and adds only bold weight.
    Style bold = doc.addStyle("bold", regular);
    StyleConstants.setBold(bold, true);
 
    try {
      // Each insert appends at the current length, so the runs read "Click Finish to close the
      // window." with only "Finish " in bold.
      doc.insertString(doc.getLength(), "Click ", doc.getStyle("regular"));
      doc.insertString(doc.getLength(), "Finish ", doc.getStyle("bold"));
      doc.insertString(doc.getLength(), "to close the window.",
             doc.getStyle("regular"));
    } catch (BadLocationException e) {
      // The failure is only logged, and the pane keeps whatever text went in before it.
      SwLogger.warning("Exception caught", e);
    }
    
    // Setup some other properties of the text pane
    textPane.setOpaque(false);
    // Read-only, so the instruction line can't be edited.
    textPane.setEditable(false);
    
    // Now add the text pane to the content box
    content.add(textPane);
    
    // Finally, set the box as the content pane for the panel
    setContentPane(content);
  }
}
