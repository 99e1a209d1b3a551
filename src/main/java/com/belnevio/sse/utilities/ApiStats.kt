/*
 * Keeps a record of which SDK entry points have been used, by writing each call's key string into
 * the grey preference box and later reading a fixed set of those keys back as a list. Callers pass
 * a key to store, which only puts it on an unbounded channel. A coroutine started by
 * startEventProcessing drains that channel and writes each key with itself as the value, skipping
 * keys it has already written during that job. getStoredApiStats then looks up known keys in the
 * same storage and returns one NameValuePair per key found. Keys queue until a processing job
 * drains them, so store may be called before startEventProcessing.
 */
package com.belnevio.sse.utilities

import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.core.storage.SecurePreferencesImpl
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.models.NameValuePair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Because this is an object, the private channel is one process-wide queue, shared by every caller
 * of store and every job started by startEventProcessing.
 */
object ApiStats {

  /**
   * Each constant string is used as a storage key and, as written by startEventProcessing, also as
   * the stored value. Renaming a string means entries already saved under the old string are no
   * longer read back by getStoredApiStats.
   */
  @Suppress("unused")
  const val MME_CONTROLLER_INITIATE_KEY = "a_apiStatsInitiate"
  @Suppress("unused")
  const val MME_CONTROLLER_WHITEBOX_CREATE_KEY = "a_apiStatsMMEControllerwhiteBoxCreateItem"

  @Suppress("unused")
  const val MME_CONTROLLER_WHITEBOX_UPDATE_KEY = "a_apiStatsMMEControllerwhiteBoxUpdateItem"
  @Suppress("unused")
  const val MME_CONTROLLER_WHITEBOX_DESTROY_KEY = "a_apiStatsMMEControllerwhiteBoxDestroyItem"
  @Suppress("unused")
  const val MME_CONTROLLER_REQUEST_LIST_VERSION_KEY = "a_apiStatsMmeControllerRequestListVersion"
  @Suppress("unused")
  const val MME_PRINT_DEVICE_DESCRIPTION_KEY = "MME:printDeviceDescription:"
  @Suppress("unused")
  const val MME_CONTROLLER_SEND_CUSTOM_LOG_OVERLOADS_KEY = "a_apiStatsSendLogsCustomOverloads"
  @Suppress("unused")
  const val MME_INIT_KEY = "MME:init:"
  @Suppress("unused")
  const val UBA_DISPATCH_EVENTS_KEY = "dispatchEvents:"
  @Suppress("unused")
  const val MME_GET_ROOT_DETECTION_STATE_KEY = "MME:getRootDetectionState:"
  @Suppress("unused")
  const val MME_IS_BIOMETRICS_ENABLED_KEY = "MME:isBiometricsEnrolled:"
  @Suppress("unused")
  const val MME_WHITEBOX_DESTROY_ITEM_KEY = "MME:whiteBoxDestroyItem:"
  /**
   * Overloads keys place Overloads between the class name and the method name, so they never equal
   * the plain method key and the two forms are recorded apart.
   */
  @Suppress("unused")
  const val MME_UPGRADE_OVERLOADS_KEY = "MME:Overloads:upgrade:"
  @Suppress("unused")
  const val MME_WHITEBOX_UPDATE_ITEM_KEY = "MME:whiteBoxUpdateItem:"

  @Suppress("unused")
  const val MME_CONTROLLER_REQUEST_LIST_UPDATE_OVERLOADS_KEY = "a_apiStatsrequestListUpdateOverloads"
  @Suppress("unused")
  const val MME_GET_LOCAL_MODEL_SCORING_STATE_KEY = "MME:getLocalModelState:"
  @Suppress("unused")
  const val MME_CONTROLLER_LOCAL_MODEL_SCORING_STATE_KEY = "a_apiStatsGetLocalModelState"
  @Suppress("unused")
  const val MME_IS_REGISTERED_KEY = "MME:isRegistered:"
  @Suppress("unused")
  const val MME_GEN_REG_PAYLOAD_OVERLOADS_KEY = "MME:Overloads:generateRegistrationPayload:"
  @Suppress("unused")
  const val MME_WHITEBOX_CREATE_ITEM_KEY = "MME:whiteBoxCreateItem:"
  @Suppress("unused")
  const val MME_CONTROLLER_REQUEST_LIST_UPDATE_KEY = "a_apiStatsMmeControllerRequestListUpdate"
  @Suppress("unused")
  const val MME_HANDLE_PAYLOAD_KEY = "MME:handlePayload:"
  @Suppress("unused")
  const val MME_CONTROLLER_SEND_LOGS_KEY = "a_apiStatsMmeControllerSendLogs"
  @Suppress("unused")
  const val MME_UPGRADE_KEY = "MME:upgrade:"
  @Suppress("unused")
  const val UBA_SET_SESSION_ID_KEY = "setSessionId:"
  @Suppress("unused")
  const val MME_WHITEBOX_READ_ITEM_KEY = "MEManager:whiteBoxReadItem:"
  @Suppress("unused")
  const val MME_GET_MALWARE_DETECTION_STATE_KEY = "MME:getMalwareDetectionState:"
  @Suppress("unused")
  const val MME_CONTROLLER_UPDATE_DEVICE_TOKEN_KEY = "MMEController:updateDeviceToken:"
  @Suppress("unused")
  const val MME_GEN_REG_PAYLOAD_KEY = "MME:generateRegistrationPayload:"
  @Suppress("unused")
  const val UBA_GET_SESSION_ID_KEY = "getSessionId:"
  @Suppress("unused")
  const val MME_GET_LIST_VERSION_KEY = "MME:getListVersion:"
  @Suppress("unused")
  const val MME_CONTROL_DEBUG_KEY = "MME:controlDebug:"
  @Suppress("unused")
  const val MME_CONTROLLER_GET_PENDING_MESSAGES_FROM_SERVER_KEY = "MMEController:getPendingMessagesFromServer:"
  @Suppress("unused")
  const val MME_GENERATE_LOG_PAYLOAD_KEY = "MME:generateLogPayload:"
  @Suppress("unused")
  const val MME_CONTROLLER_WHITEBOX_READ_KEY = "a_apiStatsMMEControllerwhiteBoxReadItem"
  @Suppress("unused")
  const val MME_CONTROLLER_UNREGISTER_KEY = "a_apiStatsMMEControllerUnregister"
  @Suppress("unused")
  const val MME_GENERATE_LIST_REQUEST_PAYLOAD_KEY = "MME:generateListRequestPayload:"
  @Suppress("unused")
  const val MME_CONTROLLER_ROOT_DETECTION_KEY = "a_apiStatsgetRootDetectionState"
  @Suppress("unused")
  const val UBA_SCREEN_END_KEY = "screenEnd:"
  @Suppress("unused")
  const val UBA_GET_UBA_SESSION_ID_KEY = "getUbaSessionId:"
  @Suppress("unused")
  const val MME_CONTROLLER_INITIATE_OVERLOADS_KEY = "a_apiStatsInitiateOverloads"
  @Suppress("unused")
  const val UBA_UPLOAD_KEY = "upload:"
  @Suppress("unused")
  const val MME_CONTROLLER_SEND_CUSTOM_LOG_KEY = "a_apiStatsMmeControllerSendCustomLogs"
  @Suppress("unused")
  const val MME_CONTROLLER_MALWARE_DETECTION_KEY = "a_apiStatsMmeControllerGetMalwareDetection"
  @Suppress("unused")
  const val MME_CONTROLLER_SEND_LOGS_OVERLOADS_KEY = "a_apiStatsSendLogsOverloads"
  @Suppress("unused")
  const val MME_IS_DEVICE_TOKEN_UPDATED_KEY = "MME:isDeviceTokenUpdated:"
  @Suppress("unused")
  const val MME_UNREGISTER_KEY = "MME:unRegister:"
  @Suppress("unused")
  const val UBA_RAND_LARGE_LONG_KEY = "randomLargeLong:"
  @Suppress("unused")
  const val MME_GEN_UPDATE_DEVICE_TOKEN_KEY = "MME:generateUpdateDeviceTokenPayload:"
  @Suppress("unused")
  const val UBA_SCREEN_START_KEY = "screenStart:"

  @Suppress("unused")
  const val MME_GENERATE_DELTA_REQUEST_PAYLOAD_KEY = "MME:generateDeltaRequestPayload:"
  @Suppress("unused")
  const val MME_GENERATE_CUSTOM_LOG_PAYLOAD_KEY = "MME:generateCustomLogPayload:"
  @Suppress("unused")
  const val MME_GEN_PENDING_MESSAGES_REQUEST_KEY = "MME:generatePendingMessagesRequest:"
  @Suppress("unused")
  const val MME_CONTROLLER_SEND_CUSTOMER_RESPONSE_KEY = "MMEController:sendCustomerResponse:"
  @Suppress("unused")
  const val MME_CONTROLLER_GET_UBA_INSTANCE_KEY = "a_apiStatsMMEControllerGetUbaInstance"
  @Suppress("unused")
  const val MME_CONTROLLER_AUTHENTICATE_KEY = "a_apiStatsMMEControllerauthenticate"
  @Suppress("unused")
  const val MME_INIT_OVERLOADS_KEY = "MME:Overloads:init:"
  @Suppress("unused")
  const val MME_AUTHENTICATE_KEY = "MME:authenticate:"
  @Suppress("unused")
  const val MME_GEN_CUSTOMER_RESPONSE_PAYLOAD_KEY = "MME:generateCustomerResponsePayload:"

  /*start MMESuspendable*/
  @Suppress("unused")
  const val MMESUSPEND_GETMALWAREDETECTIONSTATE = "MMESuspendable:getMalwareDetectionState:"
  /**
   * The MMESuspendable keys, starting with the one above this, are read by the loop at the end of
   * getStoredApiStats, not by its fixed reads. The two authenticate keys end in callback and
   * sequential rather than a colon, so they are recorded as separate entries.
   */
  @Suppress("unused")
  const val MMESUSPEND_WHITEBOXDESTROYITEM = "MMESuspendable:whiteBoxDestroyItem:"
  @Suppress("unused")
  const val MMESUSPEND_ISDEVICETOKENUPDATED = "MMESuspendable:isDeviceTokenUpdated:"
  @Suppress("unused")
  const val MMESUSPEND_INIT = "MMESuspendable:init:"
  @Suppress("unused")
  const val MMESUSPEND_UPGRADE = "MMESuspendable:upgrade:"
  @Suppress("unused")
  const val MMESUSPEND_ISREGISTERED = "MMESuspendable:isRegistered:"
  @Suppress("unused")
  const val MMESUSPEND_GENERATELOGPAYLOAD = "MMESuspendable:generateLogPayload:"
  @Suppress("unused")
  const val MMESUSPEND_GENERATELISTREQUESTPAYLOAD = "MMESuspendable:generateListRequestPayload:"
  @Suppress("unused")
  const val MMESUSPEND_GENERATEDELTAREQUESTPAYLOAD = "MMESuspendable:generateDeltaRequestPayload:"
  @Suppress("unused")
  const val MMESUSPEND_GETLISTVERSION = "MMESuspendable:getListVersion:"
  @Suppress("unused")
  const val MMESUSPEND_HANDLEPAYLOAD = "MMESuspendable:handlePayload:"
  @Suppress("unused")
  const val MMESUSPEND_UNREGISTER = "MMESuspendable:unRegister:"
  @Suppress("unused")
  const val MMESUSPEND_WHITEBOXUPDATEITEM = "MMESuspendable:whiteBoxUpdateItem:"
  @Suppress("unused")
  const val MMESUSPEND_GETROOTDETECTIONSTATE = "MMESuspendable:getRootDetectionState:"
  @Suppress("unused")
  const val MMESUSPEND_GENERATECUSTOMERRESPONSEPAYLOAD = "MMESuspendable:generateCustomerResponsePayload:"
  @Suppress("unused")
  const val MMESUSPEND_WHITEBOXCREATEITEM = "MMESuspendable:whiteBoxCreateItem:"
  @Suppress("unused")
  const val MMESUSPEND_GENERATEUPDATEDEVICETOKENPAYLOAD = "MMESuspendable:generateUpdateDeviceTokenPayload:"
  @Suppress("unused")
  const val MMESUSPEND_GENERATEPENDINGMESSAGESREQUEST = "MMESuspendable:generatePendingMessagesRequest:"
  @Suppress("unused")
  const val MMESUSPEND_AUTHENTICATE_CALLBACK = "MMESuspendable:authenticate:callback"
  @Suppress("unused")
  const val MMESUSPEND_GENERATEREGISTRATIONPAYLOAD = "MMESuspendable:generateRegistrationPayload:"
  @Suppress("unused")
  const val MMESUSPEND_WHITEBOXREADITEM = "MMESuspendable:whiteBoxReadItem:"
  @Suppress("unused")
  const val MMESUSPEND_AUTHENTICATE_SEQUENTIAL = "MMESuspendable:authenticate:sequential"
  @Suppress("unused")
  const val MMESUSPEND_GETLOCALMODELSTATE = "MMESuspendable:getLocalModelState:"
  @Suppress("unused")
  const val MMESUSPEND_ISBIOMETRICSENROLLED = "MMESuspendable:isBiometricsEnrolled:"
  /*end MMESuspendable*/

  /*start MMENetworkingSuspendable*/
  @Suppress("unused")
  const val MMENETWORKINGSUSPENDABLE_SENDPAYLOADMULTIPART = "MMENetworkingSuspendable:sendPayloadMultipart:"
  /*end MMENetworkingSuspendable*/

  /*start MultipartRequestUtil*/
  @Suppress("unused")
  const val MULTIPARTREQUESTUTIL_SENDUBABYTES = "MultipartRequestUtil:sendUbaBytes:"
  /**
   * These multipart keys, like the networking keys above and the MMEWrapperSuspendable and
   * MMEControllerSuspendable keys below, can be written through store. They are not among the keys
   * getStoredApiStats looks up, so they do not show up in its result.
   */
  @Suppress("unused")
  const val MULTIPARTREQUESTUTIL_SENDBYTES = "MultipartRequestUtil:sendBytes:"
  @Suppress("unused")
  const val MULTIPARTREQUESTUTIL_SENDOBJECT = "MultipartRequestUtil:sendObject:"
  /*end MultipartRequestUtil*/

  /*start MMENetworkingCallback*/
  @Suppress("unused")
  const val MMENETWORKING_SENDPAYLOADMULTIPART_CALLBACK = "MMENetworking:sendPayloadMultipart:Callback"
  /*end MMENetworkingCallback*/

  /*start MMENetworkingFuture*/
  @Suppress("unused")
  const val MMENETWORKING_SENDPAYLOADMULTIPART_FUTURE = "MMENetworking:sendPayloadMultipart:Future"
  /*end MMENetworkingFuture*/

  /*start MMEWrapper*/
  @Suppress("unused")
  const val MMEWRAPPER_START = "MMEWrapper:start:"
  /**
   * The MMEWrapper keys are the last ones read individually in getStoredApiStats.
   */
  @Suppress("unused")
  const val MMEWRAPPER_SENDDEVICEDATA = "MMEWrapper:sendDeviceData:"
  /*end MMEWrapper*/

  /*start MMEWrapperSuspendable*/
  @Suppress("unused")
  const val MMEWRAPPERSUSPENDABLE_START = "MMEWrapperSuspendable:start:"
  /**
   * This key differs from MMEWRAPPER_SENDDEVICEDATA only in its class prefix, so the plain and
   * suspendable wrapper calls are stored as separate entries.
   */
  @Suppress("unused")
  const val MMEWRAPPERSUSPENDABLE_SENDDEVICEDATA = "MMEWrapperSuspendable:sendDeviceData:"
  /*end MMEWrapperSuspendable*/

  /*start MMEControllerSuspendable*/
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_WHITEBOXDESTROYITEM = "MMEControllerSuspendable:whiteBoxDestroyItem"
  /**
   * MMEControllerSuspendable strings have no trailing colon, unlike the Class:method: keys, so
   * none of them can match an MME-level key built on the same method name.
   */
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_GETPENDINGMESSAGESFROMSERVER = "MMEControllerSuspendable:getPendingMessagesFromServer"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_INITIATE = "MMEControllerSuspendable:initiate"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_UPDATEDEVICETOKEN = "MMEControllerSuspendable:updateDeviceToken"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_SENDLOGS = "MMEControllerSuspendable:sendLogs"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_REQUESTLISTUPDATE = "MMEControllerSuspendable:requestListUpdate"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_SENDCUSTOMERRESPONSE = "MMEControllerSuspendable:sendCustomerResponse"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_REQUESTLISTVERSION = "MMEControllerSuspendable:requestListVersion"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_SENDCUSTOMLOG = "MMEControllerSuspendable:sendCustomLog"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_GETMALWAREDETECTIONSTATE = "MMEControllerSuspendable:getMalwareDetectionState"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_WHITEBOXCREATEITEM = "MMEControllerSuspendable:whiteBoxCreateItem"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_GETROOTDETECTIONSTATE = "MMEControllerSuspendable:getRootDetectionState"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_WHITEBOXREADITEM = "MMEControllerSuspendable:whiteBoxReadItem"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_AUTHENTICATE = "MMEControllerSuspendable:authenticate"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_WHITEBOXUPDATEITEM = "MMEControllerSuspendable:whiteBoxUpdateItem"
  @Suppress("unused")
  const val MMECONTROLLERSUSPENDABLE_UNREGISTER = "MMEControllerSuspendable:unregister"
  /*end MMEControllerSuspendable*/

  private val apiUsageEvents = Channel<String>(Int.MAX_VALUE)

  /**
   * Builds the report with one lookup per known key in the grey box and skips every key whose
   * lookup returns null. Storage that was never written gives an empty list. The list follows
   * lookup order, not the order in which calls happened, and each lookup adds at most one entry. A
   * key is reported only if it is looked up here, so a new constant also needs a read in this
   * method to appear.
   */
  fun getStoredApiStats(
    storage: SecurePreferencesImpl
  ): List<NameValuePair> {
    // The list is filled in lookup order, and the method returns it even when it is empty, never
    // null.
    val apiStatsList = mutableListOf<NameValuePair>()
    // In this block of reads the stored value, not the key, is wrapped. startEventProcessing
    // writes each key as its own value, so for entries it wrote the wrapped string equals the key.
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_GET_UBA_INSTANCE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_UNREGISTER_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_SEND_LOGS_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_SEND_CUSTOM_LOG_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_REQUEST_LIST_VERSION_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_REQUEST_LIST_UPDATE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_SEND_LOGS_OVERLOADS_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_SEND_CUSTOM_LOG_OVERLOADS_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_REQUEST_LIST_UPDATE_OVERLOADS_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_INITIATE_OVERLOADS_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_ROOT_DETECTION_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_MALWARE_DETECTION_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_WHITEBOX_CREATE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_WHITEBOX_READ_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_WHITEBOX_UPDATE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_WHITEBOX_DESTROY_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_AUTHENTICATE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_INITIATE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    // From here on the reads cover the MME-level Class:method: keys, which follow the controller
    // keys that use the a_apiStats prefix.
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_PRINT_DEVICE_DESCRIPTION_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_INIT_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_INIT_OVERLOADS_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_UPGRADE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_UPGRADE_OVERLOADS_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GEN_REG_PAYLOAD_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GEN_REG_PAYLOAD_OVERLOADS_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GET_ROOT_DETECTION_STATE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GET_MALWARE_DETECTION_STATE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_WHITEBOX_CREATE_ITEM_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_WHITEBOX_READ_ITEM_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_WHITEBOX_UPDATE_ITEM_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_WHITEBOX_DESTROY_ITEM_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_AUTHENTICATE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_IS_BIOMETRICS_ENABLED_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_IS_REGISTERED_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GENERATE_LOG_PAYLOAD_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GENERATE_CUSTOM_LOG_PAYLOAD_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GENERATE_LIST_REQUEST_PAYLOAD_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GENERATE_DELTA_REQUEST_PAYLOAD_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GET_LIST_VERSION_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_HANDLE_PAYLOAD_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_UNREGISTER_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROL_DEBUG_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_GET_PENDING_MESSAGES_FROM_SERVER_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GEN_CUSTOMER_RESPONSE_PAYLOAD_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GEN_UPDATE_DEVICE_TOKEN_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_IS_DEVICE_TOKEN_UPDATED_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_SEND_CUSTOMER_RESPONSE_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_GEN_PENDING_MESSAGES_REQUEST_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MME_CONTROLLER_UPDATE_DEVICE_TOKEN_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    // The UBA keys have no class prefix, only the method name and a colon. They come after the MME
    // keys and before the two MMEWrapper keys.
    storage.getString(ColorBoxes.COLORBOX_GREY, UBA_SCREEN_START_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, UBA_SCREEN_END_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, UBA_UPLOAD_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, UBA_DISPATCH_EVENTS_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, UBA_RAND_LARGE_LONG_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, UBA_GET_SESSION_ID_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, UBA_SET_SESSION_ID_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, UBA_GET_UBA_SESSION_ID_KEY)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MMEWRAPPER_START)?.let {
      apiStatsList.add(NameValuePair(it))
    }
    storage.getString(ColorBoxes.COLORBOX_GREY, MMEWRAPPER_SENDDEVICEDATA)?.let {
      apiStatsList.add(NameValuePair(it))
    }

    //MMESuspendable
    val mmeSuspendList = listOf(
      MMESUSPEND_INIT,
      MMESUSPEND_UPGRADE,
      MMESUSPEND_ISREGISTERED,
      MMESUSPEND_GENERATELOGPAYLOAD,
      MMESUSPEND_GENERATELISTREQUESTPAYLOAD,
      MMESUSPEND_GENERATEDELTAREQUESTPAYLOAD,
      MMESUSPEND_GETLISTVERSION,
      MMESUSPEND_HANDLEPAYLOAD,
      MMESUSPEND_UNREGISTER,
      MMESUSPEND_GETROOTDETECTIONSTATE,
      MMESUSPEND_GETMALWAREDETECTIONSTATE,
      MMESUSPEND_WHITEBOXCREATEITEM,
      MMESUSPEND_WHITEBOXUPDATEITEM,
      MMESUSPEND_WHITEBOXREADITEM,
      MMESUSPEND_WHITEBOXDESTROYITEM,
      MMESUSPEND_AUTHENTICATE_CALLBACK,
      MMESUSPEND_AUTHENTICATE_SEQUENTIAL,
      MMESUSPEND_ISBIOMETRICSENROLLED,
      MMESUSPEND_GENERATEREGISTRATIONPAYLOAD,
      MMESUSPEND_GENERATECUSTOMERRESPONSEPAYLOAD,
      MMESUSPEND_GENERATEPENDINGMESSAGESREQUEST,
      MMESUSPEND_GENERATEUPDATEDEVICETOKENPAYLOAD,
      MMESUSPEND_ISDEVICETOKENUPDATED
    )
    // The same presence check as the fixed reads above, written as a loop over mmeSuspendList.
    // Adding a key to that list is enough for it to be reported.
    for (suspendID in mmeSuspendList) {
      // Only the presence of a stored value matters; the key itself is reported
      storage.getString(ColorBoxes.COLORBOX_GREY, suspendID)?.let {
        apiStatsList.add(NameValuePair(suspendID))
      }
    }

    // Example: if only MME:init: and MMESuspendable:init: were ever stored, the result holds two
    // entries. The MME:init: value comes first because the fixed reads run before the loop, and
    // the MMESuspendable:init: key comes second.
    return apiStatsList
  }

  // Failures to persist a stat are logged and otherwise ignored.
  @Suppress("SwallowedException")
  fun startEventProcessing(
    scope: CoroutineScope,
    storage: SecurePreferencesImpl
  ): Job = scope.launch {
    // Holds, for this job only, the keys already written. Repeated calls with the same key then
    // cost one storage write per job rather than one per call. The set starts empty in each new
    // job, so after a restart each key is written once more, putting the same value under the same
    // key again.
    val store = mutableSetOf<String>()
    // Runs until the channel is closed or this job is cancelled. Iterating leaves the channel open
    // when the job ends, so later store calls queue for the next job. If two jobs consume at once,
    // each event reaches only one of them, and their dedupe sets differ.
    for (key in apiUsageEvents) {
      // Example: keys A, A, B arrive in that order. The first A is written and remembered, the
      // second A is skipped because the set already holds it, and B is written next.
      if (!store.contains(key)) {
        try {
          storage.putString(ColorBoxes.COLORBOX_GREY, key, key)
          // A key is added only after putString returns. If the write threw, the key stays out of
          // the set and is tried again the next time it is sent.
          store.add(key)
        } catch (e: Throwable) {
          // The failing key is not retried on its own. It is written only if it arrives on the
          // channel again.
          Bio.w("ApiStats could not be captured", e)
        }
      }

    }
  }

  /**
   * The channel was created with capacity Int.MAX_VALUE, which kotlinx.coroutines treats as
   * unlimited, so send buffers the key and returns without waiting for a consumer. Keys sent while
   * no processing job runs are held until one drains them. Because the function suspends, callers
   * must be inside a coroutine even though it does not wait in practice.
   */
  suspend fun store(key: String) {
    apiUsageEvents.send(key)
  }
}
