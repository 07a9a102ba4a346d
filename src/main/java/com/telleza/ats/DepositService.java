/*
 * Runs one deposit over XML-RPC on a worker thread and stores the outcome as JSON under
 * ./resources. makeDeposit opens a session, sets the side and submits the amount. It then polls
 * events until BALANCING_DEPOSIT, confirms with OK_AND_DISPENSE, and polls again until
 * TRANSACTION_END, collecting denominations and refusal notices along the way. Both waits share
 * one deadline counted from the start of makeDeposit. run serializes the result to a .part file
 * and renames it over the final name, so readers see either nothing or the complete JSON.
 */
package com.telleza.ats;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;
import de.timroes.axmlrpc.XMLRPCServerException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepositService implements Runnable {

	private String url;
	private String requestID;
	private Double amount;
	private String currency;
	private String comment;
	private String side;
	private int timeout;

	public DepositService(int timeout, String url, String requestID, Double amount, String currency, String side, String comment) {
		this.url=url;
		this.requestID=requestID;
		this.amount=amount;
		this.currency=currency;
		this.comment=comment;
		this.side=side;
		// Seconds from configuration become milliseconds, the unit now() returns.
		this.timeout=timeout*1000;
	}

	public void run()
	{
		System.out.println("Running.............................................");
        DepositResult result=makeDeposit(requestID, amount, currency, side, comment);
        ObjectMapper mapper = new ObjectMapper();
        // Any failure inside makeDeposit yields null; then no file is written, and the result
        // endpoint keeps answering 500 for this ID.
        if (result == null) {
        	return;
        }
        try {
			File file = resourceFile(requestID);
			File part = new File(file.getPath() + ".part");
			mapper.writeValue(part, result);
			// The rename runs only after the whole document is written. If writing or renaming
			// fails, the exception is only printed and a .part file may remain.
			Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	private static File resourceFile(String name) throws IOException {
		File base = new File("./resources").getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid request ID: " + name);
		}
		return file;
	}

	/**
	 * Wall-clock milliseconds, so a change to the system clock shifts the deadline.
	 */
	public long now() {
		Date date = new Date();
		return date.getTime();
	}

	private final Logger log = LoggerFactory.getLogger(getClass());
    
	public DepositResult makeDeposit(String requestID, Double amount, String currency, String side, String comment) {
		log.info("Making deposits " + requestID + " " + amount + currency + " at " + side);

		Boolean isStart = false;
		Boolean isEnd =false;
		List<Denomination> out = new ArrayList<Denomination>();
		List<Denomination> in = new ArrayList<Denomination>();
		List<String> notifications = new ArrayList<String>();

		DepositResult myResult=new DepositResult();
		long start=now();
		try {
			XMLRPCClient client = new XMLRPCClient( new URL(url), "teller", XMLRPCClient.FLAGS_NONE);

			String session = "";
			Object[] reply;
			int result;
			
			reply = (Object[]) client.call("pllapi.Connect");
			session = (String) reply[0];
    		try {
    			result=(Integer) client.call("pllapi.CDM_SetSide", new String[] {
    				"A",
    				"C",
    				side
    			});

	    		result=(Integer) client.call("pllapi.CDM_Deposit", new String[] {
		    			"teller",
		    			BigDecimal.valueOf(amount).movePointRight(2).setScale(1, RoundingMode.HALF_UP).toPlainString(),
		    			currency,
		    			comment,
		    			"",
		    			"",
		    			"",
		    			"teller",
		    			""
		    	});
		    	
		    			
				isStart=false;

		 		// The deadline is checked only between calls, so a slow GetNextEvent can run past
		 		// it. Events before BALANCING_DEPOSIT are only logged, except the two refusal
		 		// kinds, which are kept as notifications.
		 		while(!isStart && now() < start + timeout) {
					reply = (Object[]) client.call("proakt.GetNextEvent", new String[] {session});
					log.info(reply[0].toString());
					if (reply[0].toString().equals("INPUT_REFUSE_CATEGORY_2")
					|| reply[0].toString().equals("INPUT_REFUSE_CATEGORY_3")
					) {
						notifications.add(reply[0].toString());
					}

					if (reply[0].toString().equals("BALANCING_DEPOSIT")
					) {

						isStart=true;

						log.info("Balancing deposit.....");
						isEnd=false;
						// the first two fields of the event payload are not denominations
				        String denominations[] = reply[1].toString().split("\\|");
				        for (int i=0; i<denominations.length; i++) {
				        	if (i>1) {
				        		Denomination den = new Denomination(denominations[i]);		        	
				        		in.add(den);
				        		log.info(den.toString());
				        	} 
				        }
			            result=(Integer) client.call("pllapi.CDM_DepositAction", new String[] {
				            		"",
				            		"teller",
				            		"OK_AND_DISPENSE",
				        		    "",
				        		    "",
				        		    "",
				        		    "",
				        		    ""
			            });


				          log.info(" TEST 2 " +  (now() < start + timeout));					

						// Shares the outer deadline, so time spent waiting for BALANCING_DEPOSIT
						// shortens this wait. If this loop times out, isStart is already true, so
						// the outer loop ends too.
						while(!isEnd && now() < start + timeout) {

							reply = (Object[]) client.call("proakt.GetNextEvent", new String[] {session});

							if (reply[0].toString().equals("BALANCING_WITHDRAWAL")
							) {
								log.info("Balancing withdrawal");
						        // Each BALANCING_WITHDRAWAL event appends to out, so several such
						        // events accumulate rather than replace one another.
						        denominations = reply[1].toString().split("\\|");
						        for (int i=0; i<denominations.length; i++) {
						           	if (i>1) {
						           		Denomination den = new Denomination(denominations[i]);											
						           		out.add(den);
						           	} 
						        }
						    }	

					    	if (reply[0].toString().equals("TRANSACTION_END")
					    	) {
					        	isEnd=true;
					        	log.info("End of transaction");
						        myResult.setDenominationIn(in);
					    	    myResult.setDenominationOut(out);
						        myResult.setNotification(notifications);
						 		return myResult;
							}
					    } 
						log.info(" Timeout 1  for request " + requestID);

	        		} 
					log.info(" Timeout 2 for request " + requestID);
			 	}
				log.info(" Timeout 3 for request " + requestID);

				// Reached on timeout. The partial lists are still returned and written, so a
				// stored result alone does not show whether TRANSACTION_END arrived.
				myResult.setDenominationIn(in);
				myResult.setDenominationOut(out);
				myResult.setNotification(notifications);
		 		return myResult;
	   		} catch(XMLRPCServerException ex) {
	   			ex.printStackTrace();
				return null;
		    }
  		} catch(XMLRPCServerException ex) {
			ex.printStackTrace();
    		return null;
  		} catch(XMLRPCException ex) {
			ex.printStackTrace();
  			return null;
  		} catch(Exception ex) {
			ex.printStackTrace();
    		return null;
  		}
  	
	}
}
