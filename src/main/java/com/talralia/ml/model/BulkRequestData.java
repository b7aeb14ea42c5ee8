/*
 * Parses bulk CSV text, taken from an uploaded file or a plain string, into a list of Addr
 * records, one per line, and records whether the whole input parsed. Each line holds an app id, a
 * quoted comma-separated email list, one integer for the al list and a boolean. The boolean fills
 * isactive when operation is "add" and markunsub when it is "delete". Parsing stops at the first
 * bad line, leaving isValid false and msg describing that line.
 */
package com.talralia.ml.model;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.web.multipart.MultipartFile;

//This class will parse the request data which will be in a CSV.
public class BulkRequestData {
	/**
	 * Stays false until parseData gets through every line; any parse failure resets it to false.
	 */
	boolean isValid = false;
	int requestingUser ;
	String requestIP;
	String msg="";
	/**
	 * Decides what the fourth column means; the String constructor never sets it, so that path
	 * always reads isactive.
	 */
	String operation = "add";
	public boolean isValid() {
		return isValid;
	}
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	public int getRequestingUser() {
		return requestingUser;
	}
	public void setRequestingUser(int requestingUser) {
		this.requestingUser = requestingUser;
	}
	public String getRequestIP() {
		return requestIP;
	}
	public void setRequestIP(String requestIP) {
		this.requestIP = requestIP;
	}
	
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	/**
	 * Filled in line order; after a failure it still holds the records parsed before the bad line.
	 */
	List<Addr> reqList = new ArrayList<>();
	
	public BulkRequestData(MultipartFile file, HttpServletRequest request, String operation) {
		this.requestIP = request.getRemoteAddr();
		this.requestingUser = 0;
		this.operation = operation;
		
		try {
			byte[] bytes = file.getBytes();
			// The bytes are decoded with the platform default charset.
			String rawRequestData = new String(bytes);
			
			parseData(rawRequestData);
			
		} catch (Exception e) {
			e.printStackTrace();
			this.isValid = false;
		}
		
	}

	public BulkRequestData(String data) {
		parseData(data);
	}

	public void parseData(String data) {
		int lineNo = 0;
		// String.split drops trailing empty strings, so a final newline adds no line, but a blank
		// line in the middle fails Integer.parseInt.
		String[] lines = data.split("\n");
		for (String line:lines) {
			lineNo++;
			try {
				Addr addr = new Addr();
				int col = 0;
				// split on commas that are outside double quotes
				String[] val= line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
				addr.setApp(Integer.parseInt(cleanString(val[col++])));
				// The quotes are stripped first, so "a@x,b@x" becomes [a@x, b@x].
				addr.setEmailaddrs(new ArrayList<>(Arrays.asList(cleanString(val[col++]).split(","))));
				List<Integer> al = new ArrayList<>();
				al.add(Integer.parseInt(cleanString(val[col++])));
				addr.setAl(al);
				// Boolean.parseBoolean yields true only for "true" in any case. A missing column
				// throws ArrayIndexOutOfBoundsException, which the catch reports for this line.
				if(operation.equals("add"))
					addr.setIsactive(Boolean.parseBoolean(cleanString(val[col++])));
				else if (operation.equals("delete")) 
					addr.setMarkunsub(Boolean.parseBoolean(cleanString(val[col++])));
				
				
				reqList.add(addr);
			} catch (Exception e) {
				e.printStackTrace();
				this.isValid = false;
				this.msg = "Erorr in parsing line no. " + lineNo + ", \n"+line+"\nError Msg: " + e.getMessage();
				return;
			}
			
		}
		// Reached only when every line parsed.
		this.isValid = true;
	}

	public List<Addr> getReqList() {
		return reqList;
	}
	/**
	 * Removes every double quote, not just the surrounding ones, then trims, which also drops a
	 * trailing carriage return.
	 */
	public String cleanString(String val) {
		return val.replaceAll("\"", "").trim();
	}
	
	/**
	 * Distinct app ids across all parsed records.
	 */
	public Set<Integer> getAppList() {
		Set<Integer> valueSet = new HashSet<>();
		for (Addr addr:reqList) {
			valueSet.add(addr.getApp());
		}
		return valueSet; 
	}
	/**
	 * Runs the parser on three sample lines and prints the records, validity and message.
	 */
	public static void main(String[] args) {
		String csv = "1,\"user1@mail.example,user2@mail.example,user3@mail.example\",1,false\n";
		csv+="1,\"user1@mail.example,user2@mail.example,user3@mail.example\",5,false\n";
		csv+="1,\"user1@mail.example,user2@mail.example,user3@mail.example\",3,true\n";
		BulkRequestData brd = new BulkRequestData(csv);
		System.out.println("Test: " + brd.getReqList());
		
		System.out.println("Is valid Request: " + brd.isValid );
		System.out.println("Error Message : " + brd.msg );
	}
	
}
