package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomCondition;

/**
 * This condition checks a value stored in the data registry.
 * It's configured in following way:
 *
 * <pre>
 * &lt;condition name='nameOfTheCondition'
 *         class='com.ellaria.installation.runtime.DataRegistryCondition'&gt;
 *     &lt;property key = 'property1.name' value = 'property1.value' operator='eq|noteq|defined|notdefined|included|notIncluded'/&gt;
 * &lt;/condition&gt;
 * </pre>
 *
 */
public class DataRegistryCondition extends BaseCustomCondition {

	private String mKey="";
	private String mValue="";
	private String mOperator="EQ";
	
	/**
	 * @return the mKey
	 */
	public String getKey() {
		return mKey;
	}

	/**
	 * @param pKey the mKey to set
	 */
	public void setKey(String pKey) {
		this.mKey = pKey;
	}

	/**
	 * @return the mValue
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * @param pValue the mValue to set
	 */
	public void setValue(String pValue) {
		this.mValue = pValue;
	}

	/**
	 * @return the mOperator
	 */
	public String getOperator() {
		return mOperator;
	}

	/**
	 * @param pOperator the mOperator to set
	 */
	public void setOperator(String pOperator) {
		this.mOperator = pOperator;
	}

	@Override
	public boolean evaluateCondition() {
		
		if(isValueStored(mKey))
		{
			// Handle additive operators			
			if(mOperator.equalsIgnoreCase("DEFINED"))
			{
				return true;				
			}
			
			else if(mOperator.equalsIgnoreCase("NOTDEFINED"))
			{
				return false;
			}
			
			else if(mOperator.equalsIgnoreCase("EQ"))
			{
				return retrieveValue(mKey).equals(mValue);
			}
			
			else if(mOperator.equalsIgnoreCase("NOTEQ"))
			{
				return !retrieveValue(mKey).equals(mValue);
			}
			
			else if(mOperator.equalsIgnoreCase("INCLUDED"))
			{
				String[] values = mValue.split(",");
				for(String val : values)
				{
					if(retrieveValue(mKey).equals(val.trim()))
						return true;
				}
				return false;
			}
			
			else if(mOperator.equalsIgnoreCase("NOTINCLUDED"))
			{
				String[] values = mValue.split(",");
				for(String val : values)
				{
					if(retrieveValue(mKey).equals(val.trim()))
						return false;
				}
				return true;
			}
		}
		else
		{
			// Handle reverse operators
			if(mOperator.equalsIgnoreCase("DEFINED"))
			{
				return false;				
			}
			
			else if(mOperator.equalsIgnoreCase("NOTDEFINED"))
			{
				return true;
			}
			
			else
			{
				String[] values = {"NOTEQ","NOTINCLUDED"};
				for(String s : values)
				{
					if(mOperator.equalsIgnoreCase(s))
						return true;
				}
			}
			
		}
		return false;
	}
}
