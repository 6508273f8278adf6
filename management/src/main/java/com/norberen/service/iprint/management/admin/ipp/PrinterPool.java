/*
 * Manages printer pools on a print server through the inherited IPP service: it lists them,
 * creates and deletes them, and adds or removes member printers. Each operation calls
 * createIPPService before it touches ippService. Pool data comes from listPools as attribute
 * groups, each holding a pool-name attribute and a printer-name attribute, and getPoolListMap,
 * validatePoolNames and validatePrinterInPool all read them the same way. createPrinterPool and
 * modify both add printers through addPrinterToPool, which refuses a printer already found in any
 * pool. Most server-side IPPException failures are rethrown as iPrintException.
 */
package com.norberen.service.iprint.management.admin.ipp;

import com.novell.service.iPrint.ipp.IPPAttribute;
import com.novell.service.iPrint.ipp.IPPAttributeGroup;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPService;
import com.novell.service.iPrint.ipp.IPPValue;
import com.novell.service.iPrint.iprntman.Pool;
import com.novell.service.iPrint.shared.AttrId;
import com.novell.service.iPrint.shared.iPrintException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Relies on ippService, createIPPService, resourceBundle and runningTypelessPsmDN, none of which
 * are declared here, so they come from Pool or above.
 */
public class PrinterPool extends Pool {

	protected Logger logger = Logger.getLogger(PrinterPool.class.getName());
	

	public PrinterPool(String hostAddress) throws iPrintException {
		super(hostAddress);
	}
	
	public PrinterPool(IPPService ippService) throws iPrintException {
		super(ippService);
	}

	/**
	 * Maps each pool name to its printer names, e.g. a group named "A" with printer values p1 and
	 * p2 gives {"A": [p1, p2]}. Groups without a pool-name attribute are skipped. A pool without a
	 * printer-name attribute maps to an empty list. Only the first pool-name value is read, and a
	 * repeated name overwrites the earlier entry. Keys keep the server's case, so lookups here are
	 * case-sensitive, unlike the validate helpers.
	 */
	public Map<String, List<String>> getPoolListMap() throws iPrintException {

		Map<String, List<String>> listMapPool = null;
		try {
			listMapPool = new HashMap<String, List<String>>();
			// Must run before ippService is used; the same order holds in every method that lists
			// or changes pools.
			this.createIPPService();
			var poolList = ippService.listPools();

			int numPools = poolList.size();
			for (int i = 0; i < numPools; i++) {

				IPPAttributeGroup attrGroup = poolList.get(i);
				IPPAttribute poolNameAttr = attrGroup.findAttributeInGroup(AttrId.PRINTER_POOL_NAME.getId());
				if (poolNameAttr != null) {
					String poolName = (String) poolNameAttr.next().value;
					
					IPPAttribute paNamesAttr = attrGroup.findAttributeInGroup(AttrId.PRINTER_NAME.getId());
					List<String> printers = new ArrayList<String>();
					if (paNamesAttr != null) {

						// Reads the printer values through the attribute's own hasNext/next
						// cursor.
						while (paNamesAttr.hasNext()) {
							printers.add((String) paNamesAttr.next().value);
						} // end while

						
					}
					listMapPool.put(poolName, printers);
				}
			}
		} catch (IPPException ex) {
			throw new iPrintException(ex);
		}

		return listMapPool;
	}

	/**
	 * Returns the pool names in HashMap order, which is unspecified. stream().toList() gives an
	 * unmodifiable list.
	 */
	public List<String> getList() throws iPrintException {
		Map<String, List<String>> listMapPool = getPoolListMap();
		return listMapPool.keySet().stream().toList();
	}

	public List<String> getListOfPrintersOnPool(String inPoolName) throws iPrintException {
		List<String> printers = null;
		try {
			Map<String, List<String>> listMapPool = getPoolListMap();
			// An exact-case key lookup. A pool that exists but has no printers returns an empty
			// list, not the error.
			printers = listMapPool.get(inPoolName);
			if(printers == null)
			{
				throw new iPrintException(1030, "Pool doesn't exist");
			}
		}catch(iPrintException ex) {
			// Rethrown unchanged so the broader catch below does not wrap it a second time.
			throw ex;
		} catch (Exception ex) {
			throw new iPrintException(ex);
		} 
		return printers;
	}

	public void createPrinterPool(String poolName, List<String> printerList, String psmFQDN) throws iPrintException {
		
		try
		{
		
			this.createIPPService();
			
			// the given PSM must be the running PSM
			
	        this.validatePSM(psmFQDN);
			
			ippService.createPool(poolName); 
			
	        if(printerList != null) {
	        	
	        	// Printers are added in list order. If the third fails, the first two are already
	        	// in the pool, and removing the pool below undoes them.
	        	for(String printerName:printerList) {
				
					try
					{
						addPrinterToPool(poolName, printerName);
					}
					catch(iPrintException ex)
					{
						try {
							// A failed removal is only logged. The original add failure is still
							// what the caller receives.
							ippService.removePool(poolName);
						} catch (IPPException ex2) {
							logger.log(Level.SEVERE, "Could not remove the pool: " + ex2.getMessage());
						}
						
						// if an error was thrown while adding printer, remove the pool ( dont end in inconsistent state)
						throw ex;
					}//end catch
	        	} //end for
	        	
	        	
	        }	 //end if
			
		}catch(IPPException ex)
		{
			throw new iPrintException(ex);
		}
		catch(iPrintException ex)
		{
			throw ex;
		}
	}
	
	/**
	 * An IPP error of 1030 keeps its code but gets a message naming the pool. Any other error is
	 * wrapped as it is.
	 */
	public void deletePrinterPool(String poolName) throws iPrintException
	{
		try
		{
			this.createIPPService();
			ippService.removePool(poolName);
					
		}catch(IPPException ex)
		{
			int errorCode =  ex.getErrorCode();
			ex.getErrorMessage();
			
			if(errorCode == 1030)
			{		
			throw new iPrintException(errorCode, "Pool:" + poolName + " doesn't exist");
			}
			else
				throw new iPrintException(ex);
		} //catch
	} //deletePrinterPool
	
	public void addPrinterToPool(String poolName, String printerName) throws iPrintException {
		// Always true, so callFrom is always 1 here.
		boolean callFromAddPrinter = true;
		try
		{
			
			// With checkPA true every pool is searched, case-insensitively. A printer already in
			// any pool, including this one, is rejected with 1088 before the server is asked.
			String verifiedPoolName = validatePrinterInPool(printerName, poolName, true , (callFromAddPrinter)?1:0);
			if(verifiedPoolName != null ){
				throw new iPrintException(1088, "Printer:" + printerName + "_already_part of pool: " + verifiedPoolName);
			}
			
			this.createIPPService();
			
			try 
			{
				ippService.addPrinterToPool(poolName, printerName);
			}catch(IPPException e) 
			{
				// Only the message is replaced: 1030 gets a message about the printer, 1024 one
				// about the pool, and other codes keep the server's message.
				int errorCode =  e.getErrorCode();
				String errorMessage = e.getErrorMessage();
				if(errorCode == 1030)
					errorMessage = "printer:[" +  printerName  + "] doesn't exist";
				else if(errorCode == 1024)
					errorMessage = "Pool doesn't exist";
				throw new iPrintException(errorCode, errorMessage);
			}// end catch
			
		}catch(iPrintException ex)
		{
			throw ex;
		}
		
	}
	
	/**
	 * First checks that the pool exists, then searches only that pool for the printer (checkPA
	 * false, callFrom 0). The server removal runs only when the returned pool name equals poolName
	 * ignoring case. Otherwise it throws 1030 with a message saying the printer does not belong.
	 */
	public void removePrinterFromPool(String poolName, String printerAgentName) throws iPrintException {
		boolean callFromRemovePrinter = false;
		try
		{
			this.validatePoolNames(poolName);
			this.createIPPService();
			String verifiedPoolName = validatePrinterInPool(printerAgentName, poolName, false, (callFromRemovePrinter)?1:0);
			if(verifiedPoolName != null && (verifiedPoolName.compareToIgnoreCase(poolName) == 0)) 
			{
				ippService.removePrinterFromPool(poolName, printerAgentName);
			}else
			{
				throw new iPrintException(1030, "printer:[" +  printerAgentName  + "] does not_belongs_to_pool:" + poolName);
			}
			
		}catch (IPPException ex)
		{
			throw new iPrintException(ex);
		}
		catch(iPrintException ex)
		{
			throw ex;
		}
	}
	
    /**
     * Exceptions pass straight through, so "Exiting" is logged only on success.
     */
    public void modify(HashMap options,String poolName) throws iPrintException
    {
    	logger.info("Entering");
		try
		{
			handlePaModifyAttrSetUtil(options,poolName);
		}
		catch(iPrintException e)
		{
			throw e;
		}
		logger.info("Exiting");
    }//end method
    
	/**
	 * The raw map is read as String-to-String entries: the key's prefix picks the action and the
	 * value is the printer name. For example {"add-printer": "p1"} calls
	 * addPrinterToPool(poolName, "p1"). The first failure stops the loop, and entries already
	 * handled stay applied. Since HashMap order is undefined, which entries those are can vary.
	 */
	protected void handlePaModifyAttrSetUtil(HashMap options,String poolName) throws iPrintException
    {
    	logger.info("Entering");
    	    	
    	Iterator< Map.Entry<String,String> > itrOptions = options.entrySet().iterator();
    	
    	String attrToModify = null;	
		String printerName = null;
			
		
		Map.Entry<String,String> opt = null;
		while(itrOptions.hasNext())
		{
			opt = itrOptions.next();
			attrToModify = opt.getKey();
			printerName = opt.getValue();
			
			// The value is left out of the log when the key is "password".
			if(attrToModify != null && !attrToModify.equals("password"))
				logger.info("atattrToModify(attrId.getId() equivalent), newAttrValue  are :" + attrToModify + " , " + printerName);

            // Handle --add-printer option
			if( attrToModify.startsWith("add-"))
			{
				if(printerName != null)
				{
					logger.log(Level.INFO, "calling createPrinterPool with args : " +  printerName);
					try
					{
							addPrinterToPool(poolName, printerName);
					}
					catch(iPrintException e)
					{
						throw e;
					}
					// The success message is printed only after the add returns without throwing.
					System.out.println(resourceBundle.getString("printer_added"));
				} 
				else {
					// A missing printer name prints a message and logs, but throws nothing, so the
					// loop moves on to the next entry.
					System.out
							.println(resourceBundle.getString("mandatory_parameter"));
					logger.info("Mandatory parameter printerName not passed.Please pass the same. Ex - --add-printer printerName ");
					logger.severe("Printer not added");
				}

			} //end if 
			
            // Handle --remove-printer option
			else if( attrToModify.startsWith("remove-"))
			{
				if(printerName != null)
				{
					logger.log(Level.INFO, "calling createPrinterPool with args : " +  printerName);
					try
					{
							removePrinterFromPool(poolName, printerName );
					}
					catch(iPrintException e)
					{
						throw e;
					}
					System.out.println(resourceBundle.getString("printer_removed"));
				}else
				{
					System.out.println(resourceBundle.getString("mandatory_parameter"));
					logger.info("Mandatory parameter printerName not passed.Please pass the same. Ex - --add-printer printerName ");
					logger.severe("Printer not added");
				}
			}
			
			
			else
			{
			 // Unknown keys are only logged as warnings and do not stop the remaining entries.
			 logger.log(Level.WARNING, attrToModify + ": is not a valid argument");				 	
			}
			logger.info("going to next usrInput attribute");
		}
		
		logger.info("Exiting");
    }//end method

	//validatePoolNames helper method to check that the pool exists; throws if it doesn't.
	public void validatePoolNames(String poolName) throws iPrintException
	{
		// Matches ignoring case and returns on the first hit. An empty pool list, or no match by
		// the last index, throws 1030. For example, pools "Sales" and "hr" with poolName "HR"
		// return at index 1.
		ArrayList poolList = null;
		int i = 0;
		String polName = poolName;
		try 
		{
			
			this.createIPPService();
			poolList = ippService.listPools();
			int numPools = poolList.size();
			
			if(numPools == 0) 
			{
				
				throw new iPrintException(1030);
				
			}

			for (i = 0; i < numPools; i++) 
			{
				// get the attr group - contains pool name.
				IPPAttributeGroup attrGroup = (IPPAttributeGroup) poolList.get(i);
				
				IPPAttribute poolNameAttr = attrGroup.findAttributeInGroup(
						AttrId.PRINTER_POOL_NAME.getId());
				
				String poolName2=null;
				if (poolNameAttr != null) 
				{
					IPPValue poolNameValue = poolNameAttr.next();					
					poolName2 = (String) poolNameValue.value;
				}
				
				if(poolName2 != null && polName.compareToIgnoreCase(poolName2) == 0)
					return;
				else if(i == (numPools-1))
				{
					// if target pool not found throw pool doesn't exists exception.
					throw new iPrintException(1030);
				}
				else
					continue;
			}//end for
		} //end try 
		catch(IPPException ex)
		{
			throw new iPrintException(ex);
		}
		catch(iPrintException ex)
		{
			throw ex;
		}
	}
	
		
	
	//validatePrinterInPool helper method to find the pool a printer is part of. If checkPA is true, all pools are searched.
	//If checkPA is false, only the given pool is checked.
	public String validatePrinterInPool(String paAgentToCheck, String pooolName, boolean checkPA, int callFrom) throws iPrintException
	{
		// Returns the name of the pool holding the printer, matched ignoring case, or null. In the
		// all-pool search the first pool in list order wins, and the returned name can be null if
		// that group has no pool-name attribute.
		ArrayList poolList = null;
		int i = 0;
		String polName = pooolName;
		String pAgentToCheck = paAgentToCheck;
		try 
		{
			
			this.createIPPService();
			poolList = ippService.listPools();
			int numPools = poolList.size();
			
			// Single-pool mode: a matching pool without printers returns null when callFrom is 1.
			// With any other value it logs and keeps looking for a later pool of the same name,
			// and returns null at the end.
			if(checkPA == false)
			{
				
				for (i = 0; i < numPools; i++) 
				{

					// get the attr group - contains pool name.
					IPPAttributeGroup attrGroup = (IPPAttributeGroup) poolList.get(i);
					IPPAttribute poolNameAttr = attrGroup.findAttributeInGroup(
							AttrId.PRINTER_POOL_NAME.getId());
					IPPAttribute paNamesAttr = attrGroup
							.findAttributeInGroup(AttrId.PRINTER_NAME.getId());
					String poolName=null;

					String printerAgentNames[] = null;
					if (poolNameAttr != null) 
					{
						IPPValue poolNameValue = poolNameAttr.next();
						poolName = (String) poolNameValue.value;
					}
					
					
					if(poolName != null && poolName.compareToIgnoreCase(polName) == 0 )
					{
						if (paNamesAttr != null) 
						{
							// The array is sized from size() before the values are read, so it
							// relies on the attribute's cursor yielding exactly that many values.
							int numPrinters = paNamesAttr.size();
							printerAgentNames = new String[numPrinters];
							int j = 0;

							while (paNamesAttr.hasNext()) 
							{
								IPPValue paNameValue = paNamesAttr.next();
								printerAgentNames[j++] = (String) paNameValue.value;
							}

							for (j = 0; j < printerAgentNames.length; j++) 
							{
								String paNameInPool = printerAgentNames[j];
								if ( ( paNameInPool != null ) && (paNameInPool.compareToIgnoreCase(pAgentToCheck) == 0))
								{
								
								return poolName;
								
								}
							} // end for
							// printer is not part of this pool
							return null;
						} // end if
						// the pool has no printers
						else
						{
							if(callFrom == 1)
								return null;
							else
								logger.info("empty_pool");
						}
						
					} //end if if poolName(polName)
				} // end for
				
				return null;
			}
				
			else
			{
				// All-pool mode: every group is scanned for the printer, whatever its pool name.
				for (i = 0; i < numPools; i++) 
				{

					// get the attr group - contains pool name.
					IPPAttributeGroup attrGroup = (IPPAttributeGroup) poolList.get(i);
					IPPAttribute poolNameAttr = attrGroup.findAttributeInGroup(
							AttrId.PRINTER_POOL_NAME.getId());
					IPPAttribute paNamesAttr = attrGroup
							.findAttributeInGroup(AttrId.PRINTER_NAME.getId());
					String poolName=null;

					String printerAgentNames[] = null;
					if (poolNameAttr != null) 
					{
						IPPValue poolNameValue = poolNameAttr.next();
						poolName = (String) poolNameValue.value;
					}

					if (paNamesAttr != null) 
					{
						int numPrinters = paNamesAttr.size();
						printerAgentNames = new String[numPrinters];
						int j = 0;

						while (paNamesAttr.hasNext()) 
						{
							IPPValue paNameValue = paNamesAttr.next();
							printerAgentNames[j++] = (String) paNameValue.value;
						}

						for (j = 0; j < printerAgentNames.length; j++) 
						{
						
							String paNameInPool = printerAgentNames[j];
							if ( ( paNameInPool != null ) && (paNameInPool.compareToIgnoreCase(pAgentToCheck) == 0))
							{
								return poolName;
							}
							
						} // end for

					} // end if
					else
					{
						// In the all-pool search, callFrom 1 skips a pool without printers, so
						// the pools after it are still checked.
						if(callFrom == 1)
							continue;
						else
							logger.info("empty_pool");
					}
				}
				
				return null;
			} // end else
		} //end try
		catch(IPPException ex)
		{
			throw new iPrintException(ex);
		}
		
	}
	
	
	/**
	 * Check if running PSM matches with the PSM in the given FQDN.
	 * 
	 * @param psmFQDN
	 * @throws iPrintException
	 */
	public void validatePSM(String psmFQDN) throws iPrintException
	{
		
		try {
            // Running PSM name is the part before the first dot.
			int indexOfDot = this.runningTypelessPsmDN.indexOf('.');
			// For example, a running DN of "psm1.org" gives "psm1".
			String runningPSM = this.runningTypelessPsmDN.substring(0, indexOfDot);

            // PSM name sits after the 3-character prefix, up to the first comma.
			int indexOfComma = psmFQDN.indexOf(',');
			// For example, "cn=psm1,o=org" gives "psm1". The comparison below is case-sensitive.
			String psmName = psmFQDN.substring(3, indexOfComma);
			if (!runningPSM.equals(psmName)) {
				throw new iPrintException(12582912);
			}

		} catch (iPrintException e) {
			// An error carrying this code is replaced by a new exception with the same code. Any
			// other iPrintException is rethrown unchanged.
			if (e.getLibError() == 12582912) {
				throw new iPrintException(12582912);
			} else {
				throw e;
			}
		}
	}
	
	
}
