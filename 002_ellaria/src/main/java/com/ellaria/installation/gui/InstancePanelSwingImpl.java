/*
 * Swing view of InstancePanel that shows a label and a text field. initialize fills the field from
 * the value stored under the panel's resolved target key or, failing that, from the default
 * message. getUserInput and setUserInput then read and write the field text under the name
 * "value". initialize must run before the other methods, since each uses the field it creates.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InstancePanelSwingImpl extends BaseCustomPanelSwingImpl
{
    protected static final String LABEL_PROPERTY = "instancePanel.label";
    protected static final String DEFAULT_PROPERTY = "instancePanel.default";
    protected static final String TOOLTIP_PROPERTY = "instancePanel.description";

   private JTextField mField;

   public Object getUserInput(String pName)
   {
      if (pName.equals("value"))
      {
         return mField.getText();
      }
      // Any name other than "value" gives null.
      return null;
   }

   public void initialize()
   {
      // The cast expects the owning custom panel to be an InstancePanel; any other type throws
      // ClassCastException.
      InstancePanel ip = (InstancePanel) getCustomPanel();
      JPanel outer = new JPanel(new BorderLayout());
      outer.setOpaque(false);
      JPanel inner = new JPanel(new BorderLayout());
      inner.setOpaque(false);
      Box box = Box.createHorizontalBox();
      box.add(Box.createHorizontalStrut(10));
      box.add(Box.createHorizontalGlue());

      box.setOpaque(false);
      JLabel label = new JLabel(ip.resolveApplicationMessage(LABEL_PROPERTY));
      String tip = ip.resolveApplicationMessage(TOOLTIP_PROPERTY);

      // The tooltip is set only for a non-empty resolved description.
      if (tip != null && tip.length() > 0)
      {
         label.setToolTipText(tip);
      }
      box.add(label);
      box.add(Box.createHorizontalStrut(20));
      mField = new JTextField();
      // The key is resolved before the lookup, and the same resolved key is used to read the
      // value.
      if (ip.isValueStored(
         ip.resolve(ip.getTargetRegistryKey())))
      {
         mField.setText(
            ip.retrieveValue(
               ip.resolve(ip.getTargetRegistryKey())));
      }
      else
      {
         mField.setText(ip.resolveApplicationMessage(DEFAULT_PROPERTY));
      }
      box.add(mField);
      box.add(Box.createHorizontalStrut(20));
      box.add(Box.createHorizontalGlue());
      inner.add(BorderLayout.SOUTH, box);
      inner.add(BorderLayout.NORTH, Box.createVerticalStrut(20));
      outer.add(BorderLayout.NORTH, inner);
      setContentPane(outer);
   }

   public void entered()
   {
      mField.requestFocus();
   }

   public void setUserInput(String pName, Object pValue)
   {
      if (pName.equals("value"))
      {
         // The incoming value is resolved through the custom panel before it is shown.
         mField.setText(getCustomPanel().resolve(pValue.toString()));
      }
   }
}
