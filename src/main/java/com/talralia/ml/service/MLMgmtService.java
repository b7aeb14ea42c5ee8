/*
 * Manages mailing lists (address lists) and the subscriber addresses that belong to them, and
 * relays messages addressed to a list. Most public methods get a fresh helper from
 * getHelperInstance, call into it, and call commitAndClose in a finally block, with rollBack on
 * failure. The overloads that take an MLHelperServie reuse the caller's helper, so bulk add, bulk
 * remove and subscribe can run many steps under one startTransaction. For relaying, the configured
 * message role decides between two paths: expanding a list into recipients, rendering templates
 * and posting them on, or serialising the message to JSON and appending it to a new file. Some
 * methods write into the injected response field and return it, while others build and return a
 * local ApiResponse.
 */
package com.talralia.ml.service;

import com.talralia.ml.common.Utils;
import com.talralia.ml.db.AppConfig;
import com.talralia.ml.model.Addr;
import com.talralia.ml.model.AddressList;
import com.talralia.ml.model.BulkRequestData;
import com.talralia.ml.model.EmailAttachment;
import com.talralia.ml.model.ProfileRequestModel;
import com.talralia.ml.model.RelayMsgModel;
import com.talralia.ml.model.SimpleReqParams;
import com.talralia.ml.model.SubscriberData;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

/**
 * Spring builds one instance and injects its config and response fields, so every request that
 * reaches this bean sees the same two objects.
 */
@Component
@Configuration
public class MLMgmtService {
	private static final Logger logger = LoggerFactory.getLogger(MLMgmtService.class);

	/**
	 * Supplies the allowed list types, message role, default sender and reply-to, feature flags,
	 * relay URL, proxy settings and output directory used below.
	 */
	@Autowired
	AppConfig config;

	/**
	 * createAddressList, getAddressListByName, getAddressListByIds, deleteAddressList and
	 * messageFromRelayToCluster set their messages on this object and return it, instead of
	 * returning a new ApiResponse.
	 */
	@Autowired
	ApiResponse response;

	/**
	 * Each call yields a separate helper, and whoever obtains one must end it with commitAndClose
	 * so that the helper's work is committed and released.
	 */
	MLHelperServie getHelperInstance() {
		return new MLHelperServie();
	}

	/**
	 * Runs the four-argument overload on its own helper and turns any exception, including a null
	 * type, into a failure message on the shared response; commitAndClose runs on every path.
	 */
	public ApiResponse createAddressList(AddressList addressList, int requestUser, String requestIP) {
		logger.debug("Create new Address List");
		logger.debug("Check if address list allready exists");
		MLHelperServie mlHelper = getHelperInstance();
		try {
			return createAddressList(addressList, requestUser, requestIP, mlHelper);
		} catch (Exception e) {
			response.setMsg(false, "Error in creating Address List name " + addressList.getName());
			e.printStackTrace();
			logger.error("Error in creating address list name = " + addressList.getName(), e);
			return response;
		} finally {
			mlHelper.commitAndClose();
		}
	}

	/**
	 * Steps run in order: lowercase the type, check it against config, look the name up in that
	 * app and type, then create. A name that already exists is reported with success true, which
	 * lets subUnsubMl treat lists that already exist as done and go on.
	 */
	public ApiResponse createAddressList(AddressList addressList, int requestUser, String requestIP,
			MLHelperServie mlHelper) throws Exception {

		// A null type throws here; the three-argument caller catches that, while subUnsubMl's
		// catch block rolls back the whole subscribe.
		String alType = addressList.getAltype().toLowerCase();
		if (!config.isValidAlType(alType)) {
			logger.error("Invalid al type provided = " + alType);
			response.setMsg(false, "Invalid alType=" + alType + " only " + config.getValidAlType() + " supported.");
			return response;
		}

		// The lookup uses the lowercased type, so "ML" and "ml" find the same list.
		AddressList existingAddessList = mlHelper.getAddressListByName(addressList.getApp(), addressList.getName(),
				alType);
		logger.debug("Existing AddressList Records = " + existingAddessList);
		if (existingAddessList != null) {
			logger.info("Not creating, address list name=" + addressList.getName() + " allready exists");
			response.setMsg(true,
					"Record with name= " + addressList.getName() + ", app= " + addressList.getApp() + " allready exists.");
			return response;
		}
		logger.debug("Address list not exists, params=" + addressList.getName() + " creating new entry.");
		// The lowercased type is passed on its own; the AddressList object keeps the type as the
		// caller sent it.
		if (mlHelper.createAddressList(addressList, alType, requestIP, requestUser)) {
			response.setMsg(true, "Address List Created successfully.");
			logger.info("Successfully created Address list with name=" + addressList.getName() + " type="
					+ addressList.getAltype() + " app=" + addressList.getApp());
		} else {
			logger.error("Error in creating address list with name=" + addressList.getName() + " alType=" + alType
					+ " app=" + addressList.getApp());
			response.setMsg(false,
					"Failed to create Address List with name= " + addressList.getName() + ", app= " + addressList.getApp());
		}
		return response;
	}

	/**
	 * A list that isn't found leaves data null but still sets success, so callers must check data
	 * rather than the flag.
	 */
	public ApiResponse getAddressListByName(AddressList addressList) {
		logger.debug("Create new Address List");
		MLHelperServie mlHelper = getHelperInstance();
		try {
			// The type is passed exactly as given here, without the lowercasing that
			// createAddressList applies.
			response.data = mlHelper.getAddressListByName(addressList.getApp(), addressList.getName(), addressList.getAltype());
			response.setMsg(true, "");

		} catch (Exception e) {
			response.setMsg(false, "Error in Searching address list name = " + addressList.getName());
			logger.error("Error in searching address list name=" + addressList.getName());
			e.printStackTrace();
		} finally {
			mlHelper.commitAndClose();
		}
		return response;

	}

	public ApiResponse getAddressListByIds(AddressList addressList) {
		logger.debug("Search Address List By ids ids =" + addressList.getAlIds());

		MLHelperServie mlHelper = getHelperInstance();
		try {
			// Looks the ids up within the request's app; the returned list holds only the ids that
			// were found.
			response.data = mlHelper.getAddressListByIds(addressList.getApp(), addressList.getAlIds());
			response.setMsg(true, "");
		} catch (Exception e) {
			response.setMsg(false, "Error in Searching address list name = " + addressList.getName());
			logger.error("Error in searching address list name=" + addressList.getName());
			e.printStackTrace();
		} finally {
			mlHelper.commitAndClose();
		}
		return response;
	}

	/**
	 * Finds the list by app and id, then starts a transaction. With force set, it strips the list
	 * id from every address and then deletes the list row. Without force, it refuses while any
	 * address still refers to the list.
	 */
	public ApiResponse deleteAddressList(AddressList addressList, int requestUser, String requestIP) {
		logger.debug("Delete Address List");
		MLHelperServie mlHelper = getHelperInstance();
		logger.debug("Deleting entry for app=" + this.response + ", address list id=" + addressList.getId());
		try {

			AddressList existingAddessList = mlHelper.getAddressListById(addressList.getApp(), addressList.getId());
			if (existingAddessList == null) {
				response.setMsg(false, "Address List Not found for parametr app=" + addressList.getApp() + ", name="
						+ addressList.getName() + ", id=" + addressList.getId());
				logger.info("Error in deleting the address list, al not found ");
				return response;
			}
			// The transaction starts only after the lookup, so the not-found return above still
			// commits and closes through the finally block.
			mlHelper.startTransaction();
			if (addressList.isForce()) {
				List<Integer> alIds = new ArrayList<Integer>();
				alIds.add(existingAddessList.getId());

				logger.debug("Removing address list from address table");
				// The list id is removed from addresses, with no email filter, before the list row
				// is deleted, so no address is left pointing at a missing list.
				mlHelper.removeAlidFromAddr(addressList.getApp(), alIds, false, requestUser, requestIP);

				logger.debug("Removing entry from address list table");
				mlHelper.deleteAddressListById(addressList.getApp(), existingAddessList.getId());

				response.setMsg(true, "Deleted Address List =" + addressList.getId() + " succcessfully.");
				logger.info("Deleted Address List =" + addressList.getId() + " succcessfully.");
				return response;
			} else {

				logger.debug("Checking if al is being used in address..");
				// Any address at all that refers to the list blocks a delete without force; a null
				// or empty result allows it.
				List<Addr> addrs = mlHelper.getAddrsForAl(addressList.getApp(), existingAddessList.getAltype(), existingAddessList.getId());
				if (addrs != null && addrs.size() > 0) {
					response.setMsg(false, "Address List =" + addressList.getId() + " is in use, can not delete.");
					logger.info("Error in deleting adress List =" + existingAddessList.getId() + ", addr record exists.");
					return response;
				} else {

					logger.debug("Remove entry from address list table");
					// The helper returns the count of deleted rows, and a count above zero is
					// success.
					if (mlHelper.deleteAddressListById(addressList.getApp(), existingAddessList.getId()) > 0) {
						this.response.setMsg(true, "Address List =" + addressList.getId() + " deleted succcesfully.");
						logger.info("Addresslist id " + addressList.getId() + " deleted successfully.");
						return response;
					} 
				}
			}
			response.setMsg(true, "Deleted Address List =" + addressList.getId() + " succcessfully.");
			logger.info("Deleted Address List =" + addressList.getId() + " succcessfully.");
			return response;
		} catch (Exception e) {
			logger.error("Error in deleting the address list " + addressList.getId(), e);
			e.printStackTrace();
			// The rollback comes first, so the commitAndClose in finally has nothing left to
			// commit from the failed steps.
			mlHelper.rollBack();
		} finally {
			logger.debug("Committing changes and releasing connection");
			mlHelper.commitAndClose();
		}
		// Reached only after an exception was caught, because each branch of the try returns.
		response.setMsg(false, "Error in deleting Address List =" + addressList.getId());
		logger.error("Addresslist id " + addressList.getId() + " not deleted.");
		return response;
	}

	/**
	 * Uses a local response, so an exception yields a failure message on a new object, and the
	 * helper's changes are rolled back before being closed.
	 */
	public ApiResponse createUpdateAddr(Addr addr, int requestUser, String requestIP) {
		MLHelperServie mlHelper = getHelperInstance();
		ApiResponse response = new ApiResponse();
		try {
			logger.debug("Creating or updating addr entry for email=" + addr.getEmailaddr());
			response = createUpdateAddr(addr, requestUser, requestIP, mlHelper);
			logger.info("New Entry or Existing entry for email=" + addr.getEmailaddr() + " peformed successfully");
		} catch (Exception e) {
			response.setMsg(false, "Error in creating address ");
			logger.error("Error in creating address list " + addr.getEmailaddr(), e);
			e.printStackTrace();
			mlHelper.rollBack();
		} finally {
			logger.debug("Committing changes and releasing connection");
			mlHelper.commitAndClose();
		}
		return response;
	}

	/**
	 * Validates the email, lowercases and trims it, requires at least one list id, checks that
	 * every id exists for the app, and then creates or updates the address keyed by email alone.
	 * It throws SQLException to the caller so that a shared transaction can be rolled back.
	 */
	public ApiResponse createUpdateAddr(Addr addr, int requestUser, String requestIP, MLHelperServie mlHelper)
			throws SQLException {
		logger.debug("Create Email Address");
		ApiResponse response = new ApiResponse();
		String email = addr.getEmailaddr();
		logger.debug("Create email address = " + email);
		// The check runs on the raw string, before the lowercasing and trimming below.
		if (!Utils.isValidEmailAddr(email)) {
			response.setMsg(false, "Request: Email (emailaddr) not passed or is not valid");
			return response;
		}
		email = email.toLowerCase().trim();

		List<Integer> al = addr.getAl();
		if (al == null || al.size() == 0) {
			response.setMsg(false, "Request: Address List (al) not found.");
			return response;
		}

		List<AddressList> addrLists = mlHelper.getAddressListByIds(addr.getApp(), al);
		// validateAddressListsByIds compares the requested ids with the rows found; with ids [3,
		// 9] and only list 3 present, the request stops here.
		if (!mlHelper.validateAddressListsByIds(al, addrLists)) {
			logger.error("Address List ids does not exists alids=" + al);
			response.setMsg(false, "Address List ids does not exists ids=" + al);
			return response;
		}

		logger.debug("Check if  address allready exists for email=" + email);
		// The lookup is by email only, not by app, so one address record is shared across apps.
		Addr existingAddr = mlHelper.getAddrByEmailAddress(email);
		if (existingAddr == null) {
			logger.info("Record for address = " + email + " exits, updating existing record");
			addr.setEmailaddr(email);
			// A new address gets the normalised email and all the validated lists; on a false
			// return no message is set, so the result is whatever a new ApiResponse holds.
			if (mlHelper.createAddr(addr, addrLists, requestUser, requestIP)) {
				response.setMsg(true, "Create new  Address record successfully");
			}

		} else {
			// Only app and tags are copied from the request onto the stored record; the validated
			// lists are passed next to it.
			existingAddr.setApp(addr.getApp());
			existingAddr.setTags(addr.getTags());
			if (mlHelper.updateAddr(existingAddr, addrLists, requestUser, requestIP)) {
				response.setMsg(true, "Address Record updated successfully");
			}
		}

		return response;
	}

	/**
	 * An empty or null id list is rejected before any helper is created, so no connection is
	 * opened for it.
	 */
	public ApiResponse searchAddrByAlId(int app, List<Integer> alIds) {
		logger.debug("Fetch List of address for app = " + app + " for al=" + alIds);
		ApiResponse response = new ApiResponse();
		if (alIds == null || alIds.size() == 0) {
			response.setMsg(false, "Request: Address List (al) not found.");
			return response;
		}

		MLHelperServie mlHelper = getHelperInstance();
		try {
			List<Addr> addrs = mlHelper.getAddrsForAlids(app, alIds);
			response.setData(addrs, "");
		} catch (SQLException e) {
			response.setMsg(false, "Error in fecthing email addrs for address list " + alIds);
			logger.error("Error in fecthing email addrs for address list " + alIds, e);
			e.printStackTrace();
		} finally {
			mlHelper.commitAndClose();
		}

		return response;
	}

	/**
	 * Only SQLException is turned into a failure response; any other exception leaves this method
	 * after commitAndClose has run.
	 */
	public ApiResponse removeAlIdsFromAddr(Addr requestAddr, int requestUser, String requestIP) {
		MLHelperServie mlHelper = getHelperInstance();
		ApiResponse response = new ApiResponse();
		try {
			response = removeAlIdsFromAddr(requestAddr, requestUser, requestIP, mlHelper);
			logger.info("Successfully removed address list entryes from Addr app=" + requestAddr.getApp() + ", alid="
					+ requestAddr.getAl());
		} catch (SQLException e) {
			response.setMsg(false, "Error in removing address list from Address" + requestAddr.getAl());
			logger.error("Error in removing address list from Address " + requestAddr.getAl(), e);
			e.printStackTrace();
		} finally {
			mlHelper.commitAndClose();
		}
		return response;
	}

	/**
	 * Accepts either a list of emails or one email, normalises and validates each, requires every
	 * email and every list id to exist, then removes those list ids from those addresses, passing
	 * markunsub on.
	 */
	public ApiResponse removeAlIdsFromAddr(Addr requestAddr, int requestUser, String requestIP, MLHelperServie mlHelper)
			throws SQLException {
		logger.debug("Remove address list from Addr");
		ApiResponse response = new ApiResponse();

		List<String> emailAddrs = new ArrayList<>();
		if (requestAddr.getEmailaddrs() != null && requestAddr.getEmailaddrs().size() > 0) {
			// The caller's own list is used, so the set call below writes the normalised addresses
			// back into the request object.
			emailAddrs = requestAddr.getEmailaddrs();
		} else {
			emailAddrs.add(requestAddr.getEmailaddr());
		}
		logger.debug("Emailids: " + emailAddrs);

		for (int i = 0; i < emailAddrs.size(); i++) {
			String emailAddr = emailAddrs.get(i);
			// Unlike createUpdateAddr, the address is lowercased and trimmed before validation
			// here.
			emailAddr = emailAddr.toLowerCase().trim();
			// The first invalid address ends the whole request, and none of the list is processed.
			if (!Utils.isValidEmailAddr(emailAddr)) {
				response.setMsg(false, "Request: Email (emailaddr) not passed or is not valid emailid = " + emailAddr);
				return response;
			}
			emailAddrs.set(i, emailAddr);
		}
		logger.debug("List of email IDS " + emailAddrs);

		logger.debug("Checking if email address=" + emailAddrs + ", exists");
		List<Addr> addrRecord = mlHelper.getAddrByEmailAddresses(emailAddrs);
		// All the given emails must have records; one unknown address fails the request before
		// anything is changed.
		if (!mlHelper.validateAddressByEmail(emailAddrs, addrRecord)) {
			logger.error("Email Address =" + emailAddrs + ", not found.");
			response.setMsg(false, "Email Addr not exists =" + emailAddrs);
			return response;
		}

		List<AddressList> addrLists = mlHelper.getAddressListByIds(requestAddr.getApp(), requestAddr.getAl());
		if (!mlHelper.validateAddressListsByIds(requestAddr.getAl(), addrLists)) {
			logger.error("Address List ids does not exists alids=" + requestAddr.getAl());
			response.setMsg(false, "Address List ids does not exists ids=" + requestAddr.getAl());
			return response;
		}
		
		// A false return means no rows were updated, and that is reported as a failure.
		if (!mlHelper.removeAlidFromAddr(requestAddr.getApp(), requestAddr.getAl(), requestAddr.isMarkunsub(),
				emailAddrs, requestUser, requestIP)) {
			logger.error("Error in removing ids from emailaddrs  alids=" + requestAddr.getAl());
			response.setMsg(false, "Error in removing ids from emailaddrs ids=" + requestAddr.getAl() + ", No records updated.");
			return response;
		}

		logger.info("Removed al ids from addr, ids=" + requestAddr.getAl());
		response.setMsg(true, "Successfullly removed address list from email address.");
		return response;
	}

	/**
	 * Runs in one transaction: each entry fans out into one createUpdateAddr call per email in its
	 * emailaddrs, and the first failure rolls everything back and reports the 1-based entry
	 * number.
	 */
	public ApiResponse addBulkAlToAddr(BulkRequestData requestData, int requestUser, String requestIP) {

		ApiResponse response = new ApiResponse();
		if (requestData != null && requestData.getReqList().size() < 1) {
			response.setMsg(false, "No request data found");
			return response;
		}

		MLHelperServie mlHelper = getHelperInstance();
		try {
			mlHelper.startTransaction();
			int totalRequest = requestData.getReqList().size();
			int counter = 0;

			for (Addr reqAddr : requestData.getReqList()) {
				// Pre-increment makes counter 1-based, so a failure in the third entry reports
				// "Line no=3".
				logger.debug("Performing bulk add " + ++counter + " of " + totalRequest);

				List<String> emailIds = reqAddr.getEmailaddrs();
				for (String email : emailIds) {
					// The same Addr object is reused for each email, with only emailaddr changed,
					// so every email gets that entry's app, lists and tags.
					reqAddr.setEmailaddr(email);

					ApiResponse oprResponse = createUpdateAddr(reqAddr, requestUser, requestIP, mlHelper);
					if (oprResponse.success)
						continue;
					else {
						response.setMsg(false, oprResponse.getMsg() + ", Line no=" + counter);
						// The rollback runs before the return; the finally block still calls
						// commitAndClose to release the helper.
						mlHelper.rollBack();
						logger.error("Error in performing bulk add operation, performing rollback");
						return response;
					}
				}
			}
			response.setMsg(true, "Bulk Add operation successfully completed.");
			logger.info("Sucessfully processed the bulk add request, total request=" + totalRequest);

		} catch (Exception e) {
			response.setMsg(false, "Error in performing bulk add operation.");
			mlHelper.rollBack();
			logger.error("Error in performing bulk add operation, performing rollback", e);
			e.printStackTrace();
		} finally {
			mlHelper.commitAndClose();
		}

		return response;
	}

	/**
	 * Mirrors addBulkAlToAddr for removal: one transaction, one removeAlIdsFromAddr call per
	 * entry, and a full rollback naming the 1-based entry that failed.
	 */
	public ApiResponse removeBulkAlFromAddr(BulkRequestData requestData, int requestUser, String requestIP) {

		ApiResponse response = new ApiResponse();
		if (requestData != null && requestData.getReqList().size() < 1) {
			response.setMsg(false, "No request data found");
			return response;
		}

		MLHelperServie mlHelper = getHelperInstance();
		try {

			mlHelper.startTransaction();
			int totalRequest = requestData.getReqList().size();
			int counter = 0;
			for (Addr reqAddr : requestData.getReqList()) {
				logger.debug("Performing bulk remove " + ++counter + " of " + totalRequest);

				ApiResponse oprResponse = removeAlIdsFromAddr(reqAddr, requestUser, requestIP, mlHelper);
				if (oprResponse.success)
					continue;
				else {
					response.setMsg(false, oprResponse.getMsg() + ", Line no=" + counter);
					mlHelper.rollBack();
					return response;
				}
			}

			logger.info("Sucessfully processed the bulk delete request, total request=" + totalRequest);
			response.setMsg(true, "Bulk remove operation successfully completed.");

		} catch (Exception e) {
			response.setMsg(false, "Error in performing bulk remove operation.");
			mlHelper.rollBack();
			logger.error("Error in performing bulk remove operation, performing rollback", e);
			e.printStackTrace();
		} finally {
			mlHelper.commitAndClose();
		}

		return response;
	}

	/**
	 * Unsubscribing resolves list names to ids and removes them from the given emails with
	 * markunsub true. Subscribing creates any missing lists, re-reads their ids, and creates or
	 * updates each email with all of those ids in one transaction.
	 */
	public ApiResponse subUnsubMl(SimpleReqParams params,int requestUser, String requestIp,boolean subscribe) {
		ApiResponse response = new ApiResponse();
		MLHelperServie mlHelper =getHelperInstance();
		List<String> emailAddrs = params.getAddrs();
		List<String> mlList = params.getMl();
		try {
			if(!subscribe) {
				
				logger.debug("Unsubscribing email = "+emailAddrs+" from mailing list = "+mlList);			
				// Names with no matching list simply add no id, so unknown names are skipped
				// rather than reported.
				List<AddressList> addressLists = mlHelper.getAddressListsByNames(params.getApp(),mlList,params.getAltype());
			
				List<Integer> alIds = new ArrayList<>();
				for(AddressList al : addressLists) {
					alIds.add(al.getId());
				}
				
				logger.debug("Removing alid = "+alIds+" from emailadrs= "+ mlList);
				// The true flag takes the position that removeAlIdsFromAddr fills from markunsub.
				if (!mlHelper.removeAlidFromAddr(params.getApp(), alIds, true, emailAddrs, requestUser, requestIp)) {
					logger.error("Error in removing ids from emailaddrs  alids=" + alIds);
					response.setMsg(false, "Error in removing ids from emailaddrs ids=" + alIds + ", No records updated.");
					return response;
				}				
				
				logger.debug("Unsubscribed successfully.");
				response.setMsg("Unsubscribed successfully.");
				
			}else {
				// One transaction covers the new lists and every address, so a failing address
				// rolls all of them back.
				mlHelper.startTransaction();
				for(String ml:mlList) {				
					AddressList al = new AddressList();
					al.setName(ml);
					al.setAltype(params.getAltype());
					al.setApp(params.getApp());					
					// This overload also reports success for a list that already exists, so only a
					// bad type or a failed insert stops the subscribe.
					ApiResponse  oprResponse =createAddressList(al, requestUser, requestIp,mlHelper);
					if (oprResponse.success)
						continue;
					else {
						response.setMsg(false, "Failed to subscribe to mailing list. Error in creating Mailing List");
						mlHelper.rollBack();
						return response;
					}
				}	
				
				List<AddressList> addressLists = mlHelper.getAddressListsByNames(params.getApp(),mlList,params.getAltype());
			
				List<Integer> alIds = new ArrayList<>();
				for(AddressList al : addressLists) {
					alIds.add(al.getId());
				}
			
				// Guards against lists that cannot be found after creation; for example, names
				// ["news","promo"] with one id found gives 1 != 2, and all changes are rolled
				// back.
				if(alIds.size() != mlList.size()) {
					response.setMsg(false,"Internal Error.");
					logger.error("Address List id does not match with mailing list names");
					mlHelper.rollBack();
					return response;
				}
				
				for (String email : emailAddrs) {
					Addr addr = new Addr();					
					// Every new Addr is given the same alIds list object, so each address joins
					// every requested list.
					addr.setAl(alIds);
					addr.setEmailaddr(email);
					addr.setApp(params.getApp());
					addr.setIsactive(true);
					ApiResponse oprResponse = createUpdateAddr(addr, requestUser, requestIp, mlHelper);
					if (oprResponse.success)
						continue;
					else {
						response.setMsg(false, "Failed to subscribe to mailing list. Error in creating Email address.");
						mlHelper.rollBack();
						return response;
					}
				}
				logger.debug("Subscribed email="+emailAddrs+", to mailing list"+mlList);
				response.setMsg("Subscribed successfully.");
			}
		} catch (Exception e) {			
			e.printStackTrace();
			logger.error("Error in updating subscribe/desubscribing ",e);
			response.setMsg(false, "Internal Error, could not perform db operation");
			// The return here still lets the finally block run, so commitAndClose follows the
			// rollback.
			mlHelper.rollBack();
			return response;
		}finally {
			mlHelper.commitAndClose();
		}
		return response;
	}
	
	/**
	 * Sets the active flag on every named list for the app and type in a single helper call; any
	 * exception rolls back and is reported as a failure.
	 */
	public ApiResponse activateDeactiveMl(SimpleReqParams params, int requestUser, String requestIp,
			boolean activate) {
		logger.debug("Act/Dec Address list name="+params.getMl()+", appid="+params.getApp()+", username="+requestUser);
		ApiResponse response = new ApiResponse();
		MLHelperServie mlHelper=getHelperInstance();                                      
		List<String> mlList = params.getMl();
		try {
			logger.debug("Updating addresslist setting active = "+activate);
			mlHelper.setActiveAddrList(mlList, requestUser, requestIp, params.getAltype(), params.getApp(), activate);
			logger.debug("Updated addresslist record for al="+mlList+", active="+activate);
			response.setMsg("Updated record successfully");
		} catch(Exception e) {
			e.printStackTrace();
			logger.error("Error in updating the address list record for setting activate deactive",e);
			response.setMsg(false, "Internal Error, could not perform db operation");
			mlHelper.rollBack();
			return response;
		} finally {
			mlHelper.commitAndClose();
		}
		return response;
	}

	/**
	 * A message role of "relay", compared without case, sends the message through list expansion
	 * and forwarding; any other role serialises it to JSON and stores it through
	 * messageFromCluster.
	 */
	public ApiResponse relayMessage(RelayMsgModel message, int requestUser, String requestIp) {

		ApiResponse response = new ApiResponse();

		if (config.getMessageRole().equalsIgnoreCase("relay")) {
			response = messageFromRelayToCluster(message);
			return response;
		} else {
			try {
				String messageString = convertToJsonString(message);
				response = messageFromCluster(messageString);
			} catch (Exception e) {
				// A serialisation error is only printed, so the caller gets the new ApiResponse
				// with no message set on it.
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Each item gets its own helper and its own commit, so items before a failing one stay saved;
	 * only the last item's response is returned.
	 */
	public ApiResponse updateSubscriberProfile(ProfileRequestModel dataList, int requestUser, String requestIP) {

		ApiResponse response = new ApiResponse();
		for (SubscriberData data : dataList.getData()) {

			MLHelperServie mlHelper = getHelperInstance();
			try {
				logger.debug("Creating or updating addr entry for email=" + data.getAddr());
				response = updateSubscriberProfile(data, requestUser, requestIP, mlHelper);
				logger.info("Existing entry for email=" + data.getAddr() + " peformed successfully");
			} catch (Exception e) {
				response.setMsg(false, "Error in updating record ");
				logger.error("Error in updating record for  " + data.getAddr(), e);
				e.printStackTrace();
				mlHelper.rollBack();
			} finally {
				logger.debug("Committing changes and releasing connection");
				mlHelper.commitAndClose();
			}
		}
		return response;
	}

	/**
	 * Validates the email as given, without lowercasing, then either creates an active address
	 * that holds the profile and belongs to no list, or updates the existing record by email from
	 * the request data.
	 */
	public ApiResponse updateSubscriberProfile(SubscriberData data, int requestUser, String requestIP,
			MLHelperServie mlHelper) throws SQLException {
		ApiResponse response = new ApiResponse();
		String email = data.getAddr();
		logger.debug("Create email address = " + email);
		if (!Utils.isValidEmailAddr(email)) {
			response.setMsg(false, "Request: Email (emailaddr) not passed or is not valid");
			return response;
		}

		// Left empty, so a profile-only address is created with no list membership.
		List<AddressList> addrLists = new ArrayList<>();

		logger.debug("Check if  address allready exists for email=" + email);
		Addr existingAddr = mlHelper.getAddrByEmailAddress(email);
		if (existingAddr == null) {
			logger.info("Record for address = " + email + " exits, updating existing record");
			Addr addr = new Addr();
			addr.setEmailaddr(email);
			addr.setProfile(data.getProfile());
			addr.setIsactive(true);
			if (mlHelper.createAddr(addr, addrLists, requestUser, requestIP)) {
				response.setMsg(true, "Profile information accepted");
			}

		} else {
			existingAddr.setProfile(data.getProfile());
			if (mlHelper.updateAddrByEmail(data, requestUser, requestIP)) {
				response.setMsg(true, "Profile information accepted");
			}
		}

		return response;
	}

	/**
	 * Processes each item with its own helper and commit, like updateSubscriberProfile, and
	 * returns the response of the last item.
	 */
	public ApiResponse updateAddressListByName(ProfileRequestModel dataList, int requestUser, String requestIP) {

		ApiResponse response = new ApiResponse();
		for (SubscriberData data : dataList.getData()) {

			MLHelperServie mlHelper = getHelperInstance();
			try {
				logger.debug("Creating or updating addrList entry for name=" + data.getMl());
				response = updateAddressListByName(data, requestUser, requestIP, mlHelper);
				logger.info("Existing entry for ml name=" + data.getMl() + " peformed successfully");
			} catch (Exception e) {
				response.setMsg(false, "Error in updating record ");
				logger.error("Error in updating record for  " + data.getMl(), e);
				e.printStackTrace();
				mlHelper.rollBack();
			} finally {
				logger.debug("Committing changes and releasing connection");
				mlHelper.commitAndClose();
			}
		}
		return response;
	}

	/**
	 * Always works in the configured default app with the fixed type "ml". An existing list is
	 * updated from the request data; otherwise a list is created from the profile's desc,
	 * subtemplate and bodytemplate values.
	 */
	public ApiResponse updateAddressListByName(SubscriberData data, int requestUser, String requestIP,
			MLHelperServie mlHelper) throws SQLException {
		ApiResponse response = new ApiResponse();

		int id = config.getDefaultAppId();
		String type = "ml";
		String mlName = data.getMl();
		logger.debug("Create ml name = " + mlName);

		logger.debug("Check if  address allready exists for email=" + mlName);
		AddressList existingAddessList = mlHelper.getAddressListByName(id, mlName, type);
		logger.debug("Existing AddressList Records = " + existingAddessList);
		if (existingAddessList != null) {
			logger.info("Not creating, address list name=" + mlName + " allready exists");
			if (mlHelper.updateAddressListByName(data, requestUser, requestIP, type, id)) {
				response.setMsg(true, "Profile information accepted");
			}
		} else {
			AddressList addressList = new AddressList();
			addressList.setApp(id);
			addressList.setName(mlName);
			if (data.getProfile().get("desc") != null) {
				addressList.setDescription(data.getProfile().get("desc").toString());
			}
			if (data.getProfile().get("subtemplate") != null) {
				// Templates arrive base64 encoded and are stored decoded; the relay path renders
				// the stored text and encodes the result again.
				String decodedSubTmpl = Utils.decodeBase64(data.getProfile().get("subtemplate").toString());
				addressList.setSubtemplate(decodedSubTmpl);
			}
			if (data.getProfile().get("bodytemplate") != null) {
				String decodeBodyTmpl = Utils.decodeBase64(data.getProfile().get("bodytemplate").toString());
				addressList.setBodytemplate(decodeBodyTmpl);
			}

			logger.debug("Address list not exists, params=" + mlName + " creating new entry.");
			if (mlHelper.createAddressList(addressList, type, requestIP, requestUser)) {
				response.setMsg(true, "Profile information accepted");
				logger.info("Successfully created Address list with name=" + addressList.getName() + " type="
						+ addressList.getAltype() + " app=" + addressList.getApp());

			} else {
				logger.error("Error in creating address list with name=" + addressList.getName() + " alType=" + type
						+ " app=" + addressList.getApp());
				response.setMsg(false, "Failed to create Address List with name= " + addressList.getName() + ", app= "
						+ addressList.getApp());
			}
		}

		return response;
	}

	/**
	 * Fills in a missing sender and reply-to from config, validates them and the attachments, and
	 * loads the active list. It then collects recipients and their full names, renders subject and
	 * body with mustache, base64-encodes them, and posts the message as JSON when relaying is
	 * enabled.
	 */
	private ApiResponse messageFromRelayToCluster(RelayMsgModel message) {

		// Both null and "" fall back to the configured default before validation, so the defaults
		// must themselves be valid addresses.
		if (message.getFromAddress() == null || message.getFromAddress().equals("")) {
			message.setFromAddress(config.getFromAddress());
		}
		if (message.getReplyTo() == null || message.getReplyTo().equals("")) {
			message.setReplyTo(config.getReplyTo());
		}

		logger.debug("Relay Message: Checking reply to =" + message.getReplyTo());
		if (!Utils.isValidEmailAddr(message.getReplyTo())) {
			response.setMsg(false, "Invalid replay to Email address =" + message.getReplyTo());
			logger.error("Invalid replahy to Email address =" + message.getReplyTo());
			return response;
		}
		logger.debug("Relay Message: FromAddress = " + message.getFromAddress());
		if (!Utils.isValidEmailAddr((message.getFromAddress()))) {
			response.setMsg(false, "Invalid from email address =" + message.getFromAddress());
			logger.error("Invalid from Email address =" + message.getFromAddress());
			return response;
		}

		logger.debug("Relay Message: Checking attachments");
		List<EmailAttachment> attachments = message.getAttachments();
		if (attachments != null && attachments.size() > 0) {
			for (EmailAttachment attachment : attachments) {
				logger.debug("Relay Message: Checking attachment cid=" + attachment.getCid());
				// Every attachment body must be valid base64; a cid is required only for
				// attachments marked as inline by iscid.
				if (!Utils.isValidBase64String((attachment.getBody()))) {
					response.setMsg(false, "Invalid Attachemnt =" + attachment.getCid() + ", not valid base64 file.");
					logger.error("Invalid Attachemnt =" + attachment.getCid() + ", not valid base64 file.");
					return response;
				}
				if (attachment.isIscid()) {
					if ((attachment.getCid() == null) || (attachment.getCid().equals(""))) {
						response.setMsg(false, "Missing cid for attachment ");
						logger.error("Cid not provided for Attachemnt");
						return response;
					}
				}
			}
		}
		String messageTemplate = message.getMsgtmpl();
		String messageSubject = message.getSubject();
		String ml = message.getMl();
		// The helper is created only after the checks above, so those early returns leave no
		// connection to close.
		MLHelperServie mlHelper = getHelperInstance();

		List<String> mlEmailAddrs = new ArrayList<>();
		HashMap<String, Object> profile = new HashMap<>();
		try {
			logger.debug("Checking address exists name=" + ml);
			AddressList addressList = mlHelper.getAddressListByName(message.getApp(), ml, message.getAlType());
			if (addressList == null) {
				response.setMsg(false, "Mailing List name=" + ml + ", not found.");
				logger.error("Mailing List name=" + ml + ", not found.");
				return response;
			}

			logger.debug("Checking address list is active =" + addressList.isIsactive());
			if (!addressList.isIsactive()) {
				response.setMsg(false, "Mailing List name=" + ml + ", is not active.");
				logger.error("Mailing List name=" + ml + ", is not acitve.");
				return response;
			}

			// For the "_optin" list the single recipient is taken from the request's rcptaddr
			// instead of the list members; if that address has no record, no name is added to the
			// profile.
			if (ml.equals("_optin")) {
				logger.debug("Getting the rcptaddr from request");
				if (message.getRcptaddr() == null) {
					response.setMsg(false, "rcptaddr not present in request");
					return response;
				} else {
					mlEmailAddrs.add(message.getRcptaddr());
					Addr addr = mlHelper.getAddrByEmailAddress(message.getRcptaddr());
					processAddrProfile(addr, profile);
				}
			}

			else {
				logger.debug("Fetching email address list associated with address list=" + addressList.getName());
				// Only addresses that are active for this app, type and list id become recipients.
				List<Addr> emailAddrs = mlHelper.getActiveAddrsForAl(message.getApp(), addressList.getAltype(),
						addressList.getId());

				for (Addr addr : emailAddrs) {
					mlEmailAddrs.add(addr.getEmailaddr());
					processAddrProfile(addr, profile);
				}
				
			}
			logger.debug("Associated email address with ml= " + mlEmailAddrs.size());

			// A list with no recipients is a failure, and no template is rendered.
			if (mlEmailAddrs.size() == 0) {
				logger.error("Mailing list ml=" + ml + ", is empty.");
				response.setMsg(false, "Mailing list ml=" + ml + ", is empty.");
				return response;
			}

			// tags render the subject, templateTags render the body, and requestTags go out on the
			// message; all three stay empty when the request has no tags.
			HashMap<String, Object> tags = new HashMap<>();
			HashMap<String, Object> requestTags = new HashMap<>();
			HashMap<String, Object> templateTags = new HashMap<>();

			if (message.getTags() != null) {
				// requestTags is the message's own map. When decoding is on, tags is filled
				// separately below, so the name and desc added later reach only the outgoing map.
				// When decoding is off, tags is that same map, and they also reach the templates.
				requestTags = message.getTags();
				if (config.isDecodeBase64()) {
					for (Map.Entry<String, Object> entry : requestTags.entrySet()) {
						String decodedValue = null;
						if (entry.getValue() instanceof String) {
							// Each String value is base64-decoded; any value that isn't a String
							// is stored as null.
							decodedValue = Utils.decodeBase64((String) entry.getValue());
						}
						tags.put(entry.getKey(), decodedValue);
					}
				} else {
					tags = message.getTags();
				}
				requestTags.put("name", addressList.getName());
				requestTags.put("desc", addressList.getDescription());

				// Body values are HTML-escaped, for example "a<b" becomes "a&lt;b"; subject values
				// never are. Non-String values become null here as well.
				if (config.isDoHtmlEncoding()) {
					for (Map.Entry<String, Object> entry : tags.entrySet()) {
						String escapedHtml = null;
						if (entry.getValue() instanceof String) {
							escapedHtml = StringEscapeUtils.escapeHtml4((String) entry.getValue());
						}
						templateTags.put(entry.getKey(), escapedHtml);
					}
				} else {
					templateTags = tags;
				}
			}
			// A subject from the request is base64: it is decoded, rendered with tags and encoded
			// again. Without one, the list's stored subtemplate is rendered instead, and if
			// neither exists the request fails.
			if (messageSubject != null && !messageSubject.equals("")) {
				logger.debug("msg subject: {}" + mlHelper.mustache(messageSubject, tags));
				String decodedSubject = Utils.decodeBase64(messageSubject);
				message.setSubject(Utils.encodeToBase64(mlHelper.mustache(decodedSubject, tags)));
			} else if (addressList.getSubtemplate() == null) {
				response.setMsg(false, "subtemplate not added!");
				message.setSubject(messageSubject);
				return response;
			} else {
				logger.debug("msg subject: {}" + mlHelper.mustache(addressList.getSubtemplate(), tags));
				message.setSubject(Utils.encodeToBase64(mlHelper.mustache(addressList.getSubtemplate(), tags)));
			}

			// The body follows the same rules as the subject but renders with templateTags, so
			// HTML escaping reaches the body only.
			if (messageTemplate != null && !messageTemplate.equals("")) {
				logger.debug("msg subject: {}" + mlHelper.mustache(messageTemplate, templateTags));
				String decodedBody = Utils.decodeBase64(messageTemplate);
				message.setMsgtmpl(Utils.encodeToBase64(mlHelper.mustache(decodedBody, templateTags)));
			} else if (addressList.getBodytemplate() == null) {
				response.setMsg(false, "bodytemplate not added!");
				return response;
			} else {
				logger.debug(
						"msg templatebody: {}" + mlHelper.mustache(addressList.getBodytemplate(), templateTags));
				message.setMsgtmpl(
						Utils.encodeToBase64(mlHelper.mustache(addressList.getBodytemplate(), templateTags)));
			}

			// The outgoing tags are the request's original values plus name and desc, not the
			// decoded or escaped copies used for rendering.
			message.setTags(requestTags);
			message.setSendTo(mlEmailAddrs);
			message.setProfile(profile);

			logger.debug("Creating a request body.");
			// org.json builds the body from the message's getter methods, so every field set above
			// is included.
			JSONObject requestBodyJson = new JSONObject(message);

			logger.debug("Sending new message to relay server");
			// With relaying off, the message is still answered as accepted, but nothing is sent.
			if (config.isRelayMessage()) {
				String relayMessage = Utils.sendPostRequest(config.getMessageRelayUrl(), requestBodyJson.toString(),
						config.getProxyHost(), config.getProxyPort(), config.getProxyUsername(),
						config.getProxyPassword());

				logger.info("Relay Message " + relayMessage);
			}
			response.setMsg(true, "Message Accepted.");
		} catch (Exception e) {
			e.printStackTrace();
			response.setMsg(false, "Error in processing request. Internal Error.");
			logger.error("error in processing request", e);
			e.printStackTrace();
		} finally {
			mlHelper.commitAndClose();
		}
		return response;
	}

	/**
	 * Creates an empty file with a unique generated name in the configured directory by running
	 * touch, then appends the request text followed by a newline. A non-zero exit from touch is
	 * only logged, and a write failure makes the message be refused.
	 */
	public ApiResponse messageFromCluster(String request) {
		ApiResponse response = new ApiResponse();

		logger.debug("request from relay: {}", request);
		try {
			String filepath = config.getFilepath();
			String fileName=Utils.generateUniqueFileName();
			// The command runs directly, without a shell, and the path is joined with "/", so the
			// configured directory should not end with a slash.
			ProcessBuilder processBuilder = new ProcessBuilder("touch", filepath + "/"+fileName);
			// stderr is merged into stdout and that output is never read; waitFor blocks until
			// touch exits.
			processBuilder.redirectErrorStream(true);

			logger.debug("Executing command: {}", processBuilder.command());

			Process process = processBuilder.start();
			int exitCode = process.waitFor();

			if (exitCode == 0) {
				logger.debug("File created successfully");
			} else {
				logger.error("Error creating file");
			}
			// Write errors are printed inside writeToFile and rethrown, so the message is refused.
			writeToFile(filepath + "/"+fileName, request);

		} catch (Exception e) {
			logger.error("Exception occurred while processing messageFromCluster", e);
			response.setMsg(false, "Error processing message from cluster");
			return response;
		}

		logger.trace("Exiting messageFromCluster method");
		response.setMsg(true, "Message accepted from cluster!");
		return response;
	}

	/**
	 * Returns, as data, the strings that getMlFromAddr gives for the request's address; a failure
	 * rolls back and is reported with success false.
	 */
	public ApiResponse getMlNameFromAddr(SubscriberData data, int requestUser, String requestIP) {

		ApiResponse response = new ApiResponse();
		MLHelperServie mlHelper = getHelperInstance();
		try {
			logger.debug("getting records for" + data.getAddr());

			String emailAddr = "";
			if (data != null) {
				emailAddr = data.getAddr();
			}
			List<String> queryResult = mlHelper.getMlFromAddr(emailAddr);
		
			response.setMsg(true, "db operation performed successfully");
			response.setData(queryResult);

			logger.info("getting entries from =" + data.getAddr() + " peformed successfully");
		} catch (Exception e) {
			response.setMsg(false, "Error in getting record ");
			logger.error("Error in getting record for  " + data.getAddr(), e);
			e.printStackTrace();
			mlHelper.rollBack();
		} finally {
			logger.debug("Committing changes and releasing connection");
			mlHelper.commitAndClose();
		}
		return response;
	}

	/**
	 * Serialises the model with Jackson; any serialisation exception is thrown to relayMessage.
	 */
	private String convertToJsonString(RelayMsgModel requestObject) throws Exception {
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writeValueAsString(requestObject);

	}

	/**
	 * FileWriter opens in append mode and creates the file if it is missing, and
	 * try-with-resources closes both writers on every path, so each call adds one
	 * newline-terminated record.
	 */
	private static void writeToFile(String fileName, String content) throws IOException {
		try (FileWriter fileWriter = new FileWriter(fileName, true);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {

			bufferedWriter.write(content + "\n");
			logger.debug("Writing to file completed.");
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Reads the JSON string kept under the profile's value key and records its fullname against
	 * the address. For example, {"fullname":"A B"} on x@y gives x@y -> A B. A null address, a null
	 * profile, a profile without a value, unparsable JSON or a missing fullname adds nothing.
	 */
	private void processAddrProfile(Addr addr, Map<String, Object> profile) {
	    ObjectMapper objectMapper = new ObjectMapper();
	    
	    if (addr != null && addr.getProfile() != null) {
	        String profileJson = (String) addr.getProfile().get("value");

	        try {
	            Map<String, Object> profileData = objectMapper.readValue(profileJson, Map.class);
	            if (profileData.containsKey("fullname")) {
	                // The name is keyed by the stored email, so when the same address is processed
	                // twice only the last name read is kept.
	                profile.put(addr.getEmailaddr(), profileData.get("fullname"));
	            }
	        } catch (IOException | IllegalArgumentException e) {
	            e.printStackTrace();
	        }
	    }
	}

}
