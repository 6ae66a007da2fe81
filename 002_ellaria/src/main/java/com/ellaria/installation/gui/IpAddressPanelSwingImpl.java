package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Description: The IP Address panel UI 
 * 
 */
public class IpAddressPanelSwingImpl extends BaseCustomPanelSwingImpl
{
   /*****************************************************************************
    * Constants
    ****************************************************************************/

  /*
   * The message bundle ids for the titles and descriptions of the panel
   * screen.
   */
  private static final String TITLE_NO_IP = "ipAddressPanel.noIp.title";
  private static final String TITLE_SINGLE_IP = "ipAddressPanel.singleIp.title";
  private static final String TITLE_MULTIPLE_IP = "ipAddressPanel.multipleIp.title";
  private static final String DESC_NO_IP = "ipAddressPanel.noIp.description";
  private static final String DESC_SINGLE_IP = "ipAddressPanel.singleIp.description";
  private static final String DESC_MULTIPLE_IP = "ipAddressPanel.multipleIp.description";
   
  /*
   * The message bundle id for the label of the drop-down
   */
  private static final String LABEL = "ipAddressPanel.label";
  
   
   /*****************************************************************************
    * Private data
    ****************************************************************************/
   
   /*
    * The number of addresses
    */
   private int nAddresses = 0;
   
   /*
    * The drop-down box for choosing the IP address
    */
   private JComboBox addressBox;
   
   /*
    * A temp Regular expression used to filter only IPv4 addresses for the
    * adresses combo in the panel.
    */
   private static String mV4RegExpr = 
     "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";


   /*****************************************************************************
    * Public methods
    ****************************************************************************/
   
   /* (non-Javadoc)
    * @see com.ellaria.installation.base.BaseCustomPanelSwingImpl#getUserInput(java.lang.String)
    */
   public Object getUserInput(String name) 
   {
      if (name.equals("text")) {
		return (String)addressBox.getSelectedItem();
      } else {
		return null;
      }
   }
   
	/**
	 * @see com.ellaria.installation.base.BaseCustomPanelSwingImpl#initialize()
	 */
	public void initialize() {
      // get the number of addresses
      try {
        nAddresses = Integer.parseInt(
          getCustomPanel().retrieveValue ("system.network.nAddresses"));
      } catch (Exception e) {
        // keep the current count and continue
      }
      
      // filter out addresses based on what the user wants
      ArrayList<String> filteredAddresses = new ArrayList<String>();
      boolean filterV4 = ((IpAddressPanel)getCustomPanel()).getFilterV4();
      boolean filterV6 = ((IpAddressPanel)getCustomPanel()).getFilterV6();
      
      for (int i = 0; i < nAddresses; i++) {
		
		  // get the current address
        String currentAddress = 
          getCustomPanel().retrieveValue("system.network.ipAddress" + "[" + i + 
            "]");
        
        // Lets determine if we want to add this guy
        // 1) if user is filtering v4 and this is v4, skip it
        // 2) if user is filtering v6 and this is v6, skip it
        // 3) otherwise add
        if (currentAddress.matches(mV4RegExpr)) {
          //v4 address
          if (!filterV4) {
            filteredAddresses.add(currentAddress);
          }
        } else {
          //v6 address
          if (!filterV6) {
            filteredAddresses.add(currentAddress);
          }
        }
      }
      
      nAddresses = filteredAddresses.size();
      
      // pick title and description by the number of addresses
      if (nAddresses == 0) {
		initAddresses(filteredAddresses, TITLE_NO_IP, DESC_NO_IP);
      } else if (nAddresses == 1) {
        initAddresses(filteredAddresses, TITLE_SINGLE_IP, DESC_SINGLE_IP);
      } else {
        initAddresses(filteredAddresses, TITLE_MULTIPLE_IP, DESC_MULTIPLE_IP);
      }
   }
   
   /*****************************************************************************
    * Non-public methods
    ****************************************************************************/
   
   /*
    * Initialize the GUI with the addresses in the list
    */
   private void initAddresses(ArrayList<String> addressList, String pTitle, String pDesc) 
   {
     // Set the title and description
     setTitle(pTitle);
     setDescription(pDesc);

     // Create the panel for the boxes
     TabularLayout layout = new TabularLayout(new int[] { 3, 3 });
     layout.setRowJustification(0, 0);
     JPanel addressPanel = new JPanel(layout);
     addressPanel.setOpaque(false);

     // label for drop-down
     JLabel label = new JLabel(getCustomPanel().resolveApplicationMessage (LABEL));
     addressPanel.add(label);

		// drop-down for choosing address
     String[] addresses = new String[addressList.size()];
		for (int i = 0; i < addressList.size(); i++) 
		{
			addresses[i] = (String)addressList.get(i);
		}
		addressBox = new JComboBox(addresses);

      // Make the combo box editable
      addressBox.setEditable(true);
      
      // Be sure that there is room for the component to display its
      // minimum contents
      Component editorComponent = addressBox.getEditor().getEditorComponent();
      if (editorComponent instanceof JTextField) {
        ((JTextField) editorComponent).setColumns(16);
        addressBox.revalidate();
        ((JTextField) editorComponent).setEditable(true);
      } 

      // finish address box
     addressPanel.add(addressBox);
     addressBox.setMinimumSize(new Dimension(125, 0));

		// Formulate the content pane
     Box contentBox = Box.createVerticalBox();
     contentBox.setOpaque(false);
     contentBox.add(Box.createVerticalStrut(16));
     contentBox.add(addressPanel);
		JPanel outer = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 16));
		outer.setOpaque(false);
		outer.add(contentBox);
		
		// set the content pane
		setContentPane(outer);
	}
}
