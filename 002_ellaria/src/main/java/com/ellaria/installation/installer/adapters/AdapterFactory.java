package com.ellaria.installation.installer.adapters;

import com.ellaria.installation.installer.model.project.Action;
import com.ellaria.installation.installer.model.project.Panel;
import com.ellaria.installation.installer.model.project.Sequence;
import com.ellaria.installation.installer.model.project.SequencedItem;
import com.ellaria.installation.installer.statemachine.RunnableState;
import com.ellaria.installation.logging.SwLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to create adapters.
 */ 
public class AdapterFactory {
	
	/**
	 * The one and only instance of the AdapterFactory.
	 */
	protected static AdapterFactory msInstance;
	
	/**
	 * Constructor is protected so only an instance of this class is instantiated.
	 */
	protected AdapterFactory() {
	}
	
	/**
	 * Use this method to get access to the one and only instance of this class.
	 */
	public static synchronized AdapterFactory getInstance() {
		if (msInstance == null) {
			msInstance = new AdapterFactory();
		}
		return msInstance;
	}
	
	/**
	 * Returns a list of RunnableState's, which encapsulate the desired items.
	 */
	public List<RunnableState> createRunnableStates(List<SequencedItem> pItems) {
		List<RunnableState> list = new ArrayList<RunnableState>();
		for (SequencedItem item : pItems) {
			if (item != null) {
			    SwLogger.info("Adapting: " + item.getId());
			    if (item instanceof Action) {
			        list.add(createAdapter((Action)item));
				} else
				if (item instanceof Panel ) {
					list.add(createAdapter((Panel)item));
				} else
				if (item instanceof Sequence ){
					list.add(createAdapter((Sequence)item));
				} 
			}
		}
		return list;
	}
	
	/**
	 * Creates the appropriate adapter for the Action object.
	 * You can override this to create a specific adapter.
	 */ 
	protected RunnableState createAdapter(Action pAction) {
		ActionAdapter aa = new ActionAdapter(pAction);
		return aa;
	}
	
	/**
	 * Creates the appropriate adapter for the Panel object.
	 * You can override this to create a specific adapter.
	 */
	protected RunnableState createAdapter(Panel pPanel) {
		PanelAdapter pa = new PanelAdapter(pPanel);
		return pa;
	}

	/**
	 * creates the appropriate adapter for the Sequence object.
	 * You can override this to create a specific adapter.
	 */
	protected RunnableState createAdapter(Sequence pSequence) {
		SequenceAdapter sa = new SequenceAdapter(pSequence);
		return sa;
	}
}
