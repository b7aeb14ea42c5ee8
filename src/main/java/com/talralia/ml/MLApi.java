/*
 * Serves the mailing-list REST endpoints under /ml/api/v1, and every one of them is mapped to
 * POST. Most handlers follow one path. parseRequest reads the body into an ApiRequest of the named
 * type, checks authorization for an app id, and writes any failure into the ApiResponse it is
 * handed. The handler then calls MLMgmtService only if a request came back and that response still
 * reports success, and it returns the service's response in place of its own. The two bulk
 * handlers instead build BulkRequestData from an uploaded file and authorize against its app list.
 * Every handler answers HTTP 200, so success or failure travels only in the response body.
 */
package com.talralia.ml;

import com.talralia.ml.db.AppConfig;
import com.talralia.ml.model.Addr;
import com.talralia.ml.model.AddressList;
import com.talralia.ml.model.BulkRequestData;
import com.talralia.ml.model.ProfileRequestModel;
import com.talralia.ml.model.RelayMsgModel;
import com.talralia.ml.model.SimpleReqParams;
import com.talralia.ml.model.SubscriberData;
import com.talralia.ml.service.ApiRequest;
import com.talralia.ml.service.ApiResponse;
import com.talralia.ml.service.MLMgmtService;
import com.talralia.ml.service.RequestValidator;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/ml/api/v1")
public class MLApi {

	/**
	 * Supplies the default app id that the public, profile and lookup requests are bound to, and
	 * the message dump folder used when parsing relay messages.
	 */
	@Autowired
	AppConfig appConfig;
	
	@Autowired
	MLMgmtService mlService;

	private static final Logger logger = LoggerFactory.getLogger(MLApi.class);
	
	/**
	 * Public subscribe and unsubscribe share subUnsubMl; only the boolean handed to the service
	 * differs.
	 */
	@RequestMapping(value = "/public/subscribe", method = RequestMethod.POST)
	public ResponseEntity<Object> subscribeToML(HttpServletRequest servletRequest){
		return subUnsubMl(servletRequest, true);
	}
	@RequestMapping(value = "/public/unsubscribe", method = RequestMethod.POST)
	public ResponseEntity<Object> unsubscribeToML(HttpServletRequest servletRequest){
		return subUnsubMl(servletRequest, false);
	}
	/**
	 * Returns the parse or authorization failure when parseRequest rejects the request, and
	 * otherwise the service's response; an exception from the service leaves the fresh response
	 * marked failed with a generic message.
	 */
	private ResponseEntity<Object> subUnsubMl(HttpServletRequest servletRequest, boolean sub){
		logger.debug("API: sub/unsub Start");
		ApiResponse response = new ApiResponse();
		// The cast is unchecked and holds only because the type string selects the SimpleReqParams
		// branch of parseRequest, so the string and the cast must change together.
		ApiRequest<SimpleReqParams> request = (ApiRequest<SimpleReqParams>) parseRequest(servletRequest, response, "SimpleReqParams");
		try {
			// Both checks are needed: parseRequest returns null when parsing fails, but returns
			// the request with a failed response when the caller is not authorized.
			if(request != null && response.isSuccess()) {
				// Whatever app and list type the client sent are overwritten, so these public
				// calls act on the default app with list type ml.
				request.getRequestObj().setApp(appConfig.getDefaultAppId());
				request.getRequestObj().setAltype("ml");
				response = mlService.subUnsubMl(request.getRequestObj(), request.getRequestingUser(), request.getRequestIP(), sub);
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request sub ="+sub, e);
		}
		logger.debug("API: sub/unsub END status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/public/activate", method = RequestMethod.POST)
	public ResponseEntity<Object> activateML(HttpServletRequest servletRequest){
		return activateDeactivateMl(servletRequest, true);
	}
	
	/**
	 * Activate and deactivate share activateDeactivateMl, which runs the same parse, override and
	 * service steps as subUnsubMl.
	 */
	@RequestMapping(value = "/public/deactivate", method = RequestMethod.POST)
	public ResponseEntity<Object> deactivateML(HttpServletRequest servletRequest){
		return activateDeactivateMl(servletRequest, false);
	}
	
	private ResponseEntity<Object> activateDeactivateMl(HttpServletRequest servletRequest, boolean activate){
		logger.debug("API: activate/deactivate Start");
		ApiResponse response = new ApiResponse();
		ApiRequest<SimpleReqParams> request = (ApiRequest<SimpleReqParams>) parseRequest(servletRequest, response, "SimpleReqParams");
		try {
			if(request != null && response.isSuccess()) {
				request.getRequestObj().setApp(appConfig.getDefaultAppId());
				request.getRequestObj().setAltype("ml");
				response = mlService.activateDeactiveMl(request.getRequestObj(), request.getRequestingUser(), request.getRequestIP(), activate);
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request activate ="+activate, e);
		}
		logger.debug("API: activate/deactivate END status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
		
	/**
	 * Relays a message; the request is parsed with the configured message dump folder, and the app
	 * and list type are forced as in the other public calls.
	 */
	@RequestMapping(value = "/public/sendmsg", method = RequestMethod.POST)
	public ResponseEntity<Object> sendmessage(HttpServletRequest servletRequest){
		logger.debug("API: SendMessage Start");
		ApiResponse response = new ApiResponse();
		ApiRequest<RelayMsgModel> request = (ApiRequest<RelayMsgModel>) parseRequest(servletRequest, response, "RelayMsgModel");
		try {
			if(request != null && response.isSuccess()) {
				request.getRequestObj().setApp(appConfig.getDefaultAppId());
				request.getRequestObj().setAlType("ml");
				response = mlService.relayMessage(request.getRequestPojoObj() , request.getRequestingUser(), request.getRequestIP());
				
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing send message", e);
		}
		
		logger.debug("API: SendMessage END status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	/**
	 * Internal address-list endpoints take an AddressList body, authorize against the app id
	 * inside that body rather than the default app, and pass the body to the service unchanged.
	 */
	@RequestMapping(value = "/internal/al/add", method = RequestMethod.POST)
	public ResponseEntity<Object> createAddressList(HttpServletRequest servletRequest){
		logger.debug("API: al/add start");
		ApiResponse response = new ApiResponse();
		ApiRequest<AddressList> request = (ApiRequest<AddressList>) parseRequest(servletRequest, response, "AddressList");
		try {
			if(request != null && response.isSuccess()) {
				response = mlService.createAddressList(request.getRequestObj(), request.getRequestingUser(), request.getRequestIP());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request al/add", e);
		}
		logger.debug("API: al/add END status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	/**
	 * Search by name and list by ids take the same AddressList body but pass neither the
	 * requesting user nor the IP to the service.
	 */
	@RequestMapping(value = "/internal/al/search", method = RequestMethod.POST)
	public ResponseEntity<Object>searchAddressListByName(HttpServletRequest servletRequest){
		logger.debug("API: al/add start");
		ApiResponse response = new ApiResponse();
		ApiRequest<AddressList> request = (ApiRequest<AddressList>) parseRequest(servletRequest, response, "AddressList");
		try {
			if(request != null && response.isSuccess()) {
				response = mlService.getAddressListByName(request.getRequestObj());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request al/add", e);
		}
		logger.debug("API: al/add END, status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/internal/al/list", method = RequestMethod.POST)
	public ResponseEntity<Object>searchAddressListById(HttpServletRequest servletRequest){
		logger.debug("API: al/add start");
		ApiResponse response = new ApiResponse();
		ApiRequest<AddressList> request = (ApiRequest<AddressList>) parseRequest(servletRequest, response, "AddressList");
		try {
			if(request != null && response.isSuccess()) {
				response = mlService.getAddressListByIds(request.getRequestObj());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request al/add", e);
		}
		logger.debug("API: al/add END, status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/internal/al/delete", method = RequestMethod.POST)
	public ResponseEntity<Object> deleteAddressList(HttpServletRequest servletRequest){
		logger.debug("API: al/delete start");
		ApiResponse response = new ApiResponse();
		ApiRequest<AddressList> request = (ApiRequest<AddressList>) parseRequest(servletRequest, response, "AddressList");
		try {
			if(request != null && response.isSuccess()) {
				response = mlService.deleteAddressList(request.getRequestObj(), request.getRequestingUser(), request.getRequestIP());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request al/add", e);
		}
		logger.debug("API: al/delete END status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	/**
	 * Address endpoints take an Addr body; parseRequest authorizes against the app id carried in
	 * it.
	 */
	@RequestMapping(value = "/internal/al/addr/add", method = RequestMethod.POST)
	public ResponseEntity<Object> createAddress(HttpServletRequest servletRequest){
		logger.debug("API: al/addr/add start");
		ApiResponse response = new ApiResponse();
		ApiRequest<Addr> request = (ApiRequest<Addr>) parseRequest(servletRequest, response, "Addr");
		try {
			if(request != null && response.isSuccess()) {
				response = mlService.createUpdateAddr(request.getRequestObj(), request.getRequestingUser(), request.getRequestIP());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request al/addr/add", e);
		}
		logger.debug("API: al/addr/add END status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/internal/al/addr/list", method = RequestMethod.POST)
	public ResponseEntity<Object> listAddress(HttpServletRequest servletRequest){
		logger.debug("API: al/addr/list start");
		ApiResponse response = new ApiResponse();
		Addr addr = null;
		ApiRequest<Addr> request = (ApiRequest<Addr>) parseRequest(servletRequest, response, "Addr");
		try {
			if(request != null && response.isSuccess()) {
				// If getRequestObj returns null here, the next line throws and the catch reports
				// the generic error.
				addr = request.getRequestObj();
				// The lookup uses only the app and al fields of the Addr.
				response = mlService.searchAddrByAlId(addr.getApp(), addr.getAl());
			}
			logger.debug("API: al/addr/list END");
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request al/addr/list", e);
		}
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/internal/al/addr/delete", method = RequestMethod.POST)
	public ResponseEntity<Object> removeAlFromAddr(HttpServletRequest servletRequest){
		logger.debug("API: al/addr/delete start");
		ApiResponse response = new ApiResponse();
		ApiRequest<Addr> request = (ApiRequest<Addr>) parseRequest(servletRequest, response, "Addr");
		try {
			if(request != null && response.isSuccess()) {
				response = mlService.removeAlIdsFromAddr(request.getRequestObj(), request.getRequestingUser(), request.getRequestIP());
			}
			logger.debug("API: al/addr/delete END");
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request al/addr/delete", e);
		}
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	/**
	 * Bulk endpoints bypass parseRequest: the multipart part named file is wrapped in
	 * BulkRequestData with a mode string, add here and delete in bulkDeleteAddress.
	 */
	@RequestMapping(value = "/internal/al/addr/bulkadd", method = RequestMethod.POST, consumes ="multipart/form-data")
	public ResponseEntity<Object> bulkAddAddress(@RequestParam("file") MultipartFile file, HttpServletRequest servletRequest){
		ApiResponse response = new ApiResponse();
		try {
			// If building BulkRequestData throws, the catch reports the generic error and the
			// service is not called.
			BulkRequestData brData = new BulkRequestData(file, servletRequest, "add");
			RequestValidator requestValidator = new RequestValidator();
			// Authorization is checked against the app list that BulkRequestData reports, not a
			// single app id; on refusal the validator's own message is returned.
			if(requestValidator.isAuthorized(brData.getAppList(), servletRequest)) {
				response = mlService.addBulkAlToAddr(brData, brData.getRequestingUser(), brData.getRequestIP());
			}else {
				response.setMsg(false, requestValidator.getMessage());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request al/addr/bulkadd", e);
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/internal/al/addr/bulkdelete", method = RequestMethod.POST)
	public ResponseEntity<Object> bulkDeleteAddress(@RequestParam("file") MultipartFile file, HttpServletRequest servletRequest){
		// When authorized, the service supplies the response; the fresh one carries the refusal
		// or error message.
		ApiResponse response = new ApiResponse();
		try {
			BulkRequestData brData = new BulkRequestData(file, servletRequest, "delete");
			RequestValidator requestValidator = new RequestValidator();
			if(requestValidator.isAuthorized(brData.getAppList(), servletRequest)) {
				response = mlService.removeBulkAlFromAddr(brData, brData.getRequestingUser(), brData.getRequestIP());
			}else {
				response.setMsg(false, requestValidator.getMessage());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request al/addr/bulkdelete", e);
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	
	/**
	 * Profile endpoints take a ProfileRequestModel authorized against the default app id;
	 * subscriber profiles and ml profiles go to different service methods.
	 */
	@PostMapping(value = "/update-subscriber-profile")
	 public ResponseEntity<Object> updateSubscriberProfile(HttpServletRequest servletRequest){
		logger.debug("API: /update-subsciber-profile");
		ApiResponse response = new ApiResponse();
		ApiRequest<ProfileRequestModel> request = (ApiRequest<ProfileRequestModel>) parseRequest(servletRequest, response, "ProfileRequestModel");
		try {
			if(request != null && response.isSuccess()) {
				response = mlService.updateSubscriberProfile(request.getRequestObj(), request.getRequestingUser(), request.getRequestIP());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request /update-subscriber-profile", e);
		}
		logger.debug("API: /update-subscriber-profile END status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	 }
	
	@PostMapping(value = "/update-ml-profile")
	 public ResponseEntity<Object> updateMlProfile(HttpServletRequest servletRequest){
		logger.debug("API: /update-ml-profile");
		ApiResponse response = new ApiResponse();
		ApiRequest<ProfileRequestModel> request = (ApiRequest<ProfileRequestModel>) parseRequest(servletRequest, response, "ProfileRequestModel");
		try {
			if(request != null && response.isSuccess()) {
				response = mlService.updateAddressListByName(request.getRequestObj(), request.getRequestingUser(), request.getRequestIP());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request /update-ml-profile", e);
		}
		logger.debug("API: /update-ml-profile END status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	 }
	
	/**
	 * Looks up ml names for a SubscriberData body, which is also authorized against the default
	 * app id.
	 */
	@PostMapping(value = "/get-ml")
	 public ResponseEntity<Object> getMlName(HttpServletRequest servletRequest){
		logger.debug("API: / getMlName");
		ApiResponse response = new ApiResponse();
		ApiRequest<SubscriberData> request = (ApiRequest<SubscriberData>) parseRequest(servletRequest, response, "SubscriberData");
		try {
			if(request != null && response.isSuccess()) {
				response = mlService.getMlNameFromAddr(request.getRequestObj(), request.getRequestingUser(), request.getRequestIP());
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in processing request");
			logger.error("Error in processing request /getMlName", e);
		}
		logger.debug("API: /getMlName END status="+response.isSuccess());
		return new ResponseEntity<>(response, HttpStatus.OK);
	 }
	
	/**
	 * Builds the ApiRequest for the given type name and returns it as Object for the caller to
	 * cast back. It returns null with a parse error when the name is unknown or the body is
	 * invalid. It returns the request with a failed response when authorization fails. Otherwise
	 * it returns the request and leaves the response untouched.
	 */
	private Object parseRequest(HttpServletRequest servletRequest, ApiResponse response, String type) {
		Object returnObj = null;
		try {
			logger.debug("Parsing Address List request");
			boolean isValid = false;
			// For AddressList and Addr this is read from the body and stays 0 when the body object
			// is null, in which case authorization is checked with 0; the other types use the
			// default app id.
			int app = 0;
			// Names are matched exactly; an unrecognised name falls through every branch and
			// leaves returnObj null.
			if(type.equals("AddressList")) {
				ApiRequest<AddressList> request = new ApiRequest<>(servletRequest, AddressList.class);
				returnObj = request;
				isValid = request.isValidRequest();
				if(request != null & request.getRequestObj() != null) {
					app = request.getRequestObj().getApp();
				}
			}else if(type.equals("Addr")) {
				ApiRequest<Addr> request = new ApiRequest<>(servletRequest, Addr.class);
				returnObj = request;
				isValid = request.isValidRequest();
				if(request != null & request.getRequestObj() != null) {
					app = request.getRequestObj().getApp();
				}
			}else if(type.equals("SimpleReqParams")) {
				ApiRequest<SimpleReqParams> request = new ApiRequest<>(servletRequest, SimpleReqParams.class);
				returnObj = request;
				isValid = request.isValidRequest();
				app = appConfig.getDefaultAppId();
			}else if(type.equals("RelayMsgModel")) {
				// Relay messages are the only type built with the four-argument constructor, which
				// also takes true and the configured message dump folder.
				ApiRequest<RelayMsgModel> request = new ApiRequest<>(servletRequest, RelayMsgModel.class, true, appConfig.getMessageDumpFolder());
				returnObj = request;
				isValid = request.isValidRequest();
				app = appConfig.getDefaultAppId();
			}else if(type.equals("ProfileRequestModel")) {
				ApiRequest<ProfileRequestModel> request = new ApiRequest<>(servletRequest, ProfileRequestModel.class);
				returnObj = request;
				isValid = request.isValidRequest();
				app = appConfig.getDefaultAppId();
			}else if(type.equals("SubscriberData")) {
				ApiRequest<SubscriberData> request = new ApiRequest<>(servletRequest, SubscriberData.class);
				returnObj = request;
				isValid = request.isValidRequest();
				app = appConfig.getDefaultAppId();
			}
			
			// An invalid body returns null even though a request object was built, so callers skip
			// the service.
			if(returnObj == null || isValid == false) {
				response.setMsg(false, "Error in parsing request.");
				return null;
			}else {
				RequestValidator requestValidator = new RequestValidator();
				// Failing authorization does not null the result; it is signalled only through the
				// response, which is why callers also test isSuccess.
				if(!requestValidator.isAuthorized(app, servletRequest)) {
					response.setMsg(false, "Not authorized to access.");
				}
				logger.debug(type+" request parsed.");
			}
		} catch (Exception e) {
			response.setMsg(false, "Error in parsing request");
			logger.error("Error in Processing request", e);
			e.printStackTrace();
		} 
		return returnObj;
	}
}
