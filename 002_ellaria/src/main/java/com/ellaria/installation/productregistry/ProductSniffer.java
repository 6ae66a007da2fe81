package com.ellaria.installation.productregistry;

import java.util.List;

/**
 * Product sniffers allow importation of products from other mechanisms into the shared SWIFT product registry.
 */
public interface ProductSniffer
{
	  /**
	   * This method should return a list of SniffedProduct objects that describe the products installed on the system.
	   * 
	   * @return a list of SniffedProduct objects that describe the products installed on the system.
	   */
	  public List<SniffedProduct> getImportedProducts();
}
