/*
 * Exposes three HTTP endpoints over a shared directory ./resources. Deposit and withdrawal
 * requests each start a background thread running DepositService or WithdrawalService and answer
 * at once with an empty 200. The result endpoint later returns whatever JSON that thread wrote to
 * ./resources/<requestID>. Callers therefore poll /result/{requestID}; until the file exists, or
 * when the transaction failed and no file was written, they get a 500 carrying the I/O error
 * message.
 */
package com.telleza.ats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@EnableAutoConfiguration
public class Application {

	/**
	 * Parsed with Integer.parseInt on every deposit or withdrawal request and treated as seconds
	 * by the services. A value that is not an integer makes those requests fail before any thread
	 * starts.
	 */
	@Value("${timeout}")
	private String timeout;

	@Value("${url}")
	private String url;

		/**
		 * Reads the whole file as text and ends every line with a newline, so line endings become
		 * \n and an empty file gives an empty string. The finally block closes the reader on both
		 * success and failure.
		 */
		String readFile(String fileName) throws IOException {
		    BufferedReader br = new BufferedReader(new FileReader(fileName));
		    try {
		        StringBuilder sb = new StringBuilder();
		        String line = br.readLine();

		        while (line != null) {
		            sb.append(line);
		            sb.append("\n");
		            line = br.readLine();
		        }
		        return sb.toString();
		    } finally {
		        br.close();
		    }
		}
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Canonicalizes both paths before comparing them. An ID that resolves to ./resources itself,
     * or to anywhere outside it such as ../x, is rejected with an IOException, which result turns
     * into a 500.
     */
    private static File resourceFile(String name) throws IOException {
        File base = new File("./resources").getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid request ID: " + name);
        }
        return file;
    }
    
    @RequestMapping("/result/{requestID}")
    @ResponseBody
    public ResponseEntity result(@PathVariable("requestID") String requestID) {
    	try {
        	// Until the worker has renamed its output into place the file is missing, so readFile
        	// throws and the caller gets a 500 rather than a partial document.
        	String s=readFile(resourceFile(requestID).getPath());
        	return new ResponseEntity<String>(s, HttpStatus.OK);
    	}
    	catch(IOException ex) {
        	return new ResponseEntity<String>(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    	}
 
    }
    
    @RequestMapping("/withdrawal/{requestID}")
    @ResponseBody
    public ResponseEntity withdrawal(
    		@PathVariable("requestID") String requestID, 
    		@RequestParam("amount") Double amount, 
    		@RequestParam("currency") String currency, 
    		@RequestParam("side") String side, 
    		@RequestParam(value="comment", required = false, defaultValue = "") String comment) {
    	// The thread is neither tracked nor joined, so the empty 200 only means the request was
    	// accepted; the outcome is read later through /result.
    	WithdrawalService service = new WithdrawalService(Integer.parseInt(timeout), url, requestID, amount, currency, side, comment);
        Thread t = new Thread(service);
        t.start();
    	return new ResponseEntity<String>("", HttpStatus.OK); 

    }

    @RequestMapping("/deposit/{requestID}")
    @ResponseBody
    public ResponseEntity deposit(
    		@PathVariable("requestID") String requestID, 
    		@RequestParam("amount") Double amount, 
    		@RequestParam("currency") String currency, 
    		@RequestParam("side") String side, 
    		@RequestParam(value="comment", required = false, defaultValue = "") String comment) {
    	DepositService service = new DepositService(Integer.parseInt(timeout), url, requestID, amount, currency, side, comment);
        Thread t = new Thread(service);
        t.start();

    	return new ResponseEntity<String>("", HttpStatus.OK); 
    }
       

    public static void main(String[] args) throws Exception {
        SpringApplication.run(Application.class, args);
    }

}
