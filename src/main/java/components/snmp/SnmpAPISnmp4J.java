package components.snmp;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.TSM;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Java SNMP API implementation using SNMP4J library.
 * 
 */
public class SnmpAPISnmp4J extends SnmpAPI
{
	/**
	 * Period in milliseconds to wait before resending a failed getWalk request
	 */
	protected int getWalkRetrySleep = 2000;

	/**
	 * Period in milliseconds to wait before resending a failed get request
	 */
	protected int getRetrySleep = 1000;

	/**
	 * Period in milliseconds to wait before resending a failed set request
	 */
	protected int setRetrySleep = 1000;

	/**
	 * Access to the SNMP4J api
	 */
	protected Snmp api = null;

	/**
	 * Default constructor. Initialize SNMP4J API
	 * 
	 * @param translator
	 *            MIB name to OID translator
	 * @throws Exception
	 */
	public SnmpAPISnmp4J(MibTranslator translator) throws Exception{
		mibTranslator = translator;
		initSnmpApi();
	}
	
	/**
	 * Initialize SNMP Api
	 * 
	 * @throws Exception
	 */
	private void initSnmpApi() throws Exception{
		// Turns off the SNMP4J check on USM passphrase length, so configured passwords shorter
		// than the 8 characters the USM standard asks for are accepted instead of rejected.
		SNMP4JSettings.setCheckUsmUserPassphraseLength(false);
		TransportMapping transport = new DefaultUdpTransportMapping();
		api = new Snmp(transport);
		// The transport must listen, otherwise responses arriving on the UDP socket are never
		// read.
		transport.listen();
	}
	
	/**
	 * SnmpWalk with a test OID is not supported; always returns null
	 */
	@Override
	public SnmpResult snmpWalk(SnmpRequest request, String testOid)
			throws SnmpException, Exception{
		return null;
	}
		
	/**
	 * Perform SnmpGet
	 */
	@Override
	public SnmpResult snmpGet(SnmpRequest request)
			throws SnmpException, Exception{
		SnmpRequestSnmp4J myRequest = (SnmpRequestSnmp4J) request;
		// Must run before the target is used. The agent address is then rebuilt on every call as
		// "udp:host/port", for example "udp:host/161".
		checkSession(myRequest);
		
		// Update the address of the agent
		myRequest.target.setAddress(GenericAddress.parse(String.format("udp:%s/%s", request.getTarget(), request.config.getSnmpPort())));

		SnmpResult result = new SnmpResult(request);

		ResponseEvent responseEvent = null;
		boolean restart = false;
		int tried = 0;
		for (SnmpPDU pdu : request.getPduList()) {
			restart = true;
			// Each PDU gets its own retry budget.
			tried = 0;
			while (restart) {
				restart = false;
				// Create a new request PDU from the SnmpPDU
				if ((log != null) && (request.isEnableDebug()))
					log.info("Preparing Request PDU for OID: "+pdu.getOidName()+" from: "+request.getTargetIP());
				PDU requestPDU = prepareSingleRequestPDU(myRequest, pdu, PDU.GET);

				try {
					if (log != null)
						log.finest("Requesting: "
								+ pdu.getOidName()+" from: "+request.getTargetIP() + " try: " + (tried + 1));
					if ((log != null) && (request.isEnableDebug()))
						log.info("Requesting (get): "
								+ pdu.getOidName()+" from: "+request.getTargetIP() + " try: " + (tried + 1));
					// Cleared before each send so the null check below reflects only this attempt.
					// A request timeout of 0 falls back to the configured SNMP timeout.
					responseEvent = null;
					// Set request Timeout
					if (request.getTimeout() == 0)
						myRequest.target.setTimeout(request.config.getSnmpTimeout());
					else
						myRequest.target.setTimeout(request.getTimeout());
					// Perform the request
					myRequest.sending(Thread.currentThread());
					responseEvent = api.get(requestPDU, myRequest.target);
				} catch (Exception e) {
					throw new SnmpException("Unable to send request", e);
				} finally {
					myRequest.sending(null);
				}
				if (responseEvent == null) {
					if (log != null)
						log.finest("Request " + pdu.getOidName()+" from: "+request.getTargetIP()
								+ " Timeout.");
					if ((log != null) && (request.isEnableDebug()))
						log.info("Request " + pdu.getOidName()+" from: "+request.getTargetIP()
							+ " Timeout.");
					tried++;
					// tried counts timeouts only. With getMaxRetries() of 2 the third timeout
					// throws, so the OID is sent at most three times.
					if (tried > request.getMaxRetries())
						throw new SnmpException("Request timed out",
								new TimeoutException());
					restart = true;
					try {
						// An interrupt during the pause is reported as a timeout.
						Thread.sleep(getRetrySleep);
					} catch (Exception ex) {
						throw new SnmpException("Request timed out",
								new TimeoutException());
					}
				}
			}

			// Updating result
			if ((log != null) && (request.isEnableDebug()))
				log.info("Parsing Result for OID: "+pdu.getOidName() +" from: "+request.getTargetIP());
			SnmpCommonSnmp4J.generateResultFromResponse(pdu, log, request,
					responseEvent, result, mibTranslator);
			// The configured pause follows every PDU, including the last one.
			Thread.sleep(request.getConfig().getSnmpPause());
		}
		return result;
	}

	/**
	 * Perform SnmpGetNext
	 */
	@Override
	public SnmpResult snmpGetNext(SnmpRequest request)
			throws SnmpException, Exception{
		SnmpRequestSnmp4J myRequest = (SnmpRequestSnmp4J) request;
		checkSession(myRequest);
		
		// Update the address of the agent
		myRequest.target.setAddress(GenericAddress.parse(String.format("udp:%s/%s", request.getTarget(), request.config.getSnmpPort())));

		SnmpResult result = new SnmpResult(request);

		ResponseEvent responseEvent = null;
		boolean restart = false;
		int tried = 0;
		for (SnmpPDU pdu : request.getPduList()) {
			restart = true;
			tried = 0;
			while (restart) {
				restart = false;
				// Create a new request PDU from the SnmpPDU
				if ((log != null) && (request.isEnableDebug()))
					log.info("Preparing Request PDU for OID: "+pdu.getOidName()+" from: "+request.getTargetIP());
				PDU requestPDU = prepareSingleRequestPDU(myRequest, pdu, PDU.GETNEXT);

				try {
					if (log != null)
						log.finest("Requesting: "
								+ pdu.getOidName()+" from: "+request.getTargetIP() + " try: " + (tried + 1));
					if ((log != null) && (request.isEnableDebug()))
						log.info("Requesting (getNext): "
								+ pdu.getOidName()+" from: "+request.getTargetIP() + " try: " + (tried + 1));
					responseEvent = null;
					// Set request Timeout
					if (request.getTimeout() == 0)
						myRequest.target.setTimeout(request.config.getSnmpTimeout());
					else
						myRequest.target.setTimeout(request.getTimeout());
					// Perform the request
					myRequest.sending(Thread.currentThread());
					responseEvent = api.getNext(requestPDU, myRequest.target);
				} catch (Exception e) {
					throw new SnmpException("Unable to send request", e);
				} finally {
					myRequest.sending(null);
				}
				if (responseEvent == null) {
					if (log != null)
						log.finest("Request " + pdu.getOidName()+" from: "+request.getTargetIP()
								+ " Timeout.");
					if ((log != null) && (request.isEnableDebug()))
						log.info("Request " + pdu.getOidName()+" from: "+request.getTargetIP()
							+ " Timeout.");
					tried++;
					if (tried > request.getMaxRetries())
						throw new SnmpException("Request timed out",
								new TimeoutException());
					restart = true;
					try {
						Thread.sleep(getRetrySleep);
					} catch (Exception ex) {
						throw new SnmpException("Request timed out",
								new TimeoutException());
					}
				}
			}

			// Updating result
			if ((log != null) && (request.isEnableDebug()))
				log.info("Parsing Result for OID: "+pdu.getOidName() +" from: "+request.getTargetIP());
			SnmpCommonSnmp4J.generateResultFromResponse(pdu, log, request,
					responseEvent, result, mibTranslator);
			Thread.sleep(request.getConfig().getSnmpPause());
		}
		return result;
	}
	
	/**
	 * Custom implementation of SNMP4J PDUFactory class
	 * 
	 * This supports SNMPv3 by allowing us to pass the Context name and Engine ID in the walk
	 * 
	 */
	 private static class MyDefaultPDUFactory extends DefaultPDUFactory {
		  private OctetString contextEngineID  = null;
		  private OctetString contextName = null;
		  
		  /**
		   * Constructs a DefaultPDUFactory instance for the specified PDU type.
		   * @param pduType
		   *    one of the <code>PDU.GET</code> ... constants.
		   * @param contextEngineID
		   *    the contextEngineID for SNMPv3 or <code>null</code>
		   *    otherwise.
		   * @param contextName
		   *    the contextName for SNMPv3 or <code>null</code>
		   *    otherwise.
		   */
		  public MyDefaultPDUFactory(int pduType, OctetString contextEngineID, OctetString contextName) {
		    super(pduType);
		    this.contextEngineID  = contextEngineID;
			this.contextName = contextName;
		  }
		  
		  @Override
		  public PDU createPDU(Target target) {
		    PDU result = super.createPDU(target);
		    // For version 3 targets DefaultPDUFactory returns a ScopedPDU, which the casts below
		    // rely on.
		    if (target.getVersion() == 3) {
		      ((ScopedPDU) result).setContextEngineID(contextEngineID);
		      ((ScopedPDU) result).setContextName(contextName);
		    }
		    return result;
		  }
		}

	/**
	 * Perform SnmpWalk using TreeUtils from the SNMP4J library
	 */
	@Override
	public SnmpResult snmpWalk(SnmpRequest request)
			throws SnmpException, Exception {
		SnmpRequestSnmp4J myRequest = (SnmpRequestSnmp4J) request;
		checkSession(myRequest);
		
		// Update the address of the agent
		myRequest.target.setAddress(GenericAddress.parse(String.format("udp:%s/%s", request.getTarget(), request.config.getSnmpPort())));

		SnmpResult result = new SnmpResult(request);
		
		ResponseEvent responseEvent = null;
		boolean restart = false;
		int tried = 0;

		// Generating the result

		for (SnmpPDU pdu : request.getPduList()) {
			// Translating the OID to a usable (numerical) format
			OID walkedOID = new OID(pdu.getOidNumber());
			// Both the walked OID and its root must parse to a numeric OID before any request is
			// sent.
			OID rootOID = new OID(pdu.getRootOidNumber());
			// Verify the OID
			if (walkedOID.getValue() == null) {
				throw new SnmpException("Invalid or unknown OID: "
						+ walkedOID.toString());
			} else if (rootOID.getValue() == null) {
				throw new SnmpException("Invalid or unknown OID: "
						+ rootOID.toString());
			} else if (rootOID.getValue() == null) {
				throw new SnmpException("Invalid or unknown OID: "
						+ pdu.getRootOidNumber());
			}

			if (log != null)
				log.finer("Start walk: Root PDU " + pdu.getOid()+ "("+ pdu.getRootOidNumber()+")"
						+ " from: "+request.getTargetIP()+".");
			if ((log != null) && (request.isEnableDebug()))
				log.info("Start walk: Root PDU " + pdu.getOid()+ "("+ pdu.getRootOidNumber()+")"
					+ " from: "+request.getTargetIP()+".");
			
			// Variable to hold the request PDU
			SnmpPDU snmpRequestPDU = new SnmpPDU();
			tried = 0;
			// With restart false the next pass builds a fresh probe PDU and resets tried. With
			// restart true it resends the same PDU after a timeout and keeps counting.
			restart = false;
			
			// The request PDU
			PDU requestPDU = null;
			
			// Create a working request PDU
			snmpRequestPDU.setOidNumber(pdu.getOidNumber());
			snmpRequestPDU.setOid(pdu.getOid());
			
			// Build request; repeats until the subtree has been read
			do {
				// After interruptSession the walk ends with the result gathered so far.
				if (myRequest.target == null)
					return result;
				// If a new PDU is to be sent then create it
				if (restart == false) {
					// Create a new request PDU from the SnmpPDU
					requestPDU = prepareSingleRequestPDU(myRequest, snmpRequestPDU, PDU.GET);
					// The GET built above only probes the agent and its value is never stored.
					// Any answer, a missing response PDU or an error status included, leads to the
					// same GETNEXT subtree walk from walkedOID, after which the loop ends.
					responseEvent = null;
					// Clear the retry count
					tried = 0;
				}
				// Send the PDU request
				try {
					if (log != null)
						log.finest("Requesting (getNext): "
								+ snmpRequestPDU.getOid()+ "("+ snmpRequestPDU.getOidNumber()+")"
								+ " from: "+request.getTargetIP() + " try: " + (tried + 1));
					if ((log != null) && (request.isEnableDebug()))
						log.info("Requesting: "
								+ snmpRequestPDU.getOid()+ "("+ snmpRequestPDU.getOidNumber()+")"
								+ " from: "+request.getTargetIP() + " try: " + (tried + 1));
					// Set request Timeout
					if (request.getTimeout() == 0)
						myRequest.target.setTimeout(request.config.getSnmpTimeout());
					else
						myRequest.target.setTimeout(request.getTimeout());
					// Perform the request
					myRequest.sending(Thread.currentThread());
					responseEvent = api.get(requestPDU, myRequest.target);
				} catch (Exception e) {
					throw new SnmpException("Unable to send request", e);
				} finally {
					myRequest.sending(null);
				}
				if (myRequest.target == null)
					return result;
				
				if (responseEvent == null) {
					if (log != null)
						log.finest("Request " + snmpRequestPDU.getOid()+ "("+ snmpRequestPDU.getOidNumber()+")"
							+ " from: "+request.getTargetIP()+ " Timeout.");
					if ((log != null) && (request.isEnableDebug()))
						log.info("Request " + snmpRequestPDU.getOid()+ "("+ snmpRequestPDU.getOidNumber()+")"
							+ " from: "+request.getTargetIP()+ " Timeout.");
					tried++;
					if (tried > request.getMaxRetries())
						throw new SnmpException("Request timed out",
								new TimeoutException());
					restart = true;
					try {
						Thread.sleep(getWalkRetrySleep);
					} catch (Exception ex) {
						throw new SnmpException("Request timed out",
								new TimeoutException());
					}
					
				} else if (responseEvent.getResponse() == null) {
					// No response PDU received
					// Follow the request with a GetSubTree

					// New TreeUtils instance
					TreeUtils treeUtils = null;
					// Empty for v1 and v2c. Only version 3 targets take the engine ID stored by
					// discovery and the configured context.
					OctetString contextEngineID = new OctetString();
					OctetString contextName = new OctetString();
					// Select the right context (SNMPv3 only)
					if (myRequest.target.getVersion() == 3) {
						contextEngineID = new OctetString(myRequest.getEngineId());
						contextName = new OctetString(myRequest.getConfig().getContext());
					}
					
					// TreeUtils builds every GETNEXT of the walk through this factory, so each one
					// carries the same context engine ID and context name. For v1 and v2c targets
					// the factory leaves the empty strings unused.
					treeUtils = new TreeUtils(api, new MyDefaultPDUFactory(PDU.GETNEXT, contextEngineID, contextName));
					
					// Set request Timeout
					if (request.getTimeout() == 0)
						myRequest.target.setTimeout(request.config.getSnmpTimeout());
					else
						myRequest.target.setTimeout(request.getTimeout());
					// getSubtree blocks until the walk ends. Events whose status is not STATUS_OK
					// are skipped without error, so a partial subtree is returned as a normal
					// result.
					myRequest.sending(Thread.currentThread());
					List<TreeEvent> subEvents = treeUtils.getSubtree(
							myRequest.target, walkedOID);
					myRequest.sending(null);

					for (TreeEvent subEvent : subEvents) {
						if (subEvent.getStatus() == TreeEvent.STATUS_OK) {
							for (VariableBinding v : subEvent
									.getVariableBindings()) {
								if (log != null)
									log.finer("Received PDU "
											+ snmpRequestPDU.getOid()+ "("+ snmpRequestPDU.getOidNumber()+")"
											+ " --> found PDU"
											+ v.getOid().toString()+" from: "+request.getTargetIP()+".");
								if ((log != null) && (request.isEnableDebug()))
									log.info("Received PDU "
											+ snmpRequestPDU.getOid()+ "("+ snmpRequestPDU.getOidNumber()+")"
											+ " --> found PDU"
											+ v.getOid().toString()+" from: "+request.getTargetIP()+".");
								// The log lines below look the value up by "." plus the OID
								// string, for example ".1.3.6.1.2.1.1.5.0". If no entry exists
								// under that key, getValue throws NullPointerException.
								SnmpCommonSnmp4J.generateResultFromVB(v, result, mibTranslator);
								if (log != null)
									log.finer("Received Value for ."
											+ v.getOid().toString()
											+ " -> "
											+ result.getResultList()
													.get("."
															+ v.getOid()
																	.toString()).getValue() + " --> "
											+ result.getResultList()
													.get("."
															+ v.getOid()
																	.toString()).getTagString());
								if ((log != null) && (request.isEnableDebug()))
									log.info("Received Value for ."
											+ v.getOid().toString()
											+ " -> (" + v.getSyntax() + ") "
											+ result.getResultList()
													.get("."
															+ v.getOid()
																	.toString()).getTagString());
							}
						}
					}
					break;
				}
				else {
					// Walk traffic looks normal, or the probe got an error status (SNMPv1
					// noSuchName for a subtree OID).
					// Follow the request with a GetSubTree

					// New TreeUtils instance
					TreeUtils treeUtils = null;
					OctetString contextEngineID = new OctetString();
					OctetString contextName = new OctetString();
					// Select the right context (SNMPv3 only)
					if (myRequest.target.getVersion() == 3) {
						contextEngineID = new OctetString(myRequest.getEngineId());
						contextName = new OctetString(myRequest.getConfig().getContext());
					}
					
					treeUtils = new TreeUtils(api, new MyDefaultPDUFactory(PDU.GETNEXT, contextEngineID, contextName));
					
					// Set request Timeout
					if (request.getTimeout() == 0)
						myRequest.target.setTimeout(request.config.getSnmpTimeout());
					else
						myRequest.target.setTimeout(request.getTimeout());
					myRequest.sending(Thread.currentThread());
					List<TreeEvent> subEvents = treeUtils.getSubtree(
							myRequest.target, walkedOID);
					myRequest.sending(null);

					for (TreeEvent subEvent : subEvents) {
						if (subEvent.getStatus() == TreeEvent.STATUS_OK) {
							for (VariableBinding v : subEvent
									.getVariableBindings()) {
								if (log != null)
									log.finer("Received PDU "
											+ snmpRequestPDU.getOid()+ "("+ snmpRequestPDU.getOidNumber()+")"
											+ " --> found PDU"
											+ v.getOid().toString()+" from: "+request.getTargetIP()+".");
								if ((log != null) && (request.isEnableDebug()))
									log.info("Received PDU "
											+ snmpRequestPDU.getOid()+ "("+ snmpRequestPDU.getOidNumber()+")"
											+ " --> found PDU ."
											+ v.getOid().toString()+" from: "+request.getTargetIP()+".");
								SnmpCommonSnmp4J.generateResultFromVB(v, result, mibTranslator);
								if (log != null)
									log.finer("Received Value for ."
											+ v.getOid().toString()
											+ " -> "
											+ result.getResultList()
													.get("."
															+ v.getOid()
																	.toString()).getValue() + " --> "
											+ result.getResultList()
													.get("."
															+ v.getOid()
																	.toString()).getTagString());
								if ((log != null) && (request.isEnableDebug()))
									log.info("Received Value for ."
											+ v.getOid().toString()
											+ "("+v.getSyntax()+")  -> "
											+ result.getResultList()
													.get("."
															+ v.getOid()
																	.toString()).getTagString());
							}
						}
					}
					break;
				}
			} while (true);
		}
		return result;
	}
	
	/**
	 * Perform SnmpSet
	 */
	@Override
	public SnmpResult snmpSet(SnmpRequest request)
			throws SnmpException, Exception {
		SnmpRequestSnmp4J myRequest = (SnmpRequestSnmp4J) request;
		checkSession(myRequest);
		
		// Update the address of the agent
		myRequest.target.setAddress(GenericAddress.parse(String.format("udp:%s/%s", request.getTarget(), request.config.getSnmpPort())));

		SnmpResult result = new SnmpResult(request);		
		ResponseEvent responseEvent = null;
		boolean restart = false;
		int tried = 0;

		for (SnmpPDU pdu : request.getPduList()) {
			// Start sending requests
			restart = true;
			tried = 0;
			while (restart) {
				// The write community is set on every pass for v1 and v2c, since later steps may
				// put the read community back on the shared target.
				restart = false;
				
				// Switch to the write community
				if (myRequest.target.getVersion() != 3) {
				((CommunityTarget) myRequest.target)
						.setCommunity(new OctetString(myRequest.config
								.getWriteCommunity()));
				}
				
				// Create a new request PDU from the SnmpPDU
				PDU requestPDU = prepareSingleRequestPDU(myRequest, pdu, PDU.SET);

				try {
					if (log != null)
						log.finest("Setting: "
								+ pdu.getOidName()+" to: "+request.getTargetIP() + " try: " + (tried + 1));
					if ((log != null) && (request.isEnableDebug()))
						log.info("Setting: "
								+ pdu.getOidName()+" to: "+request.getTargetIP() + " try: " + (tried + 1));
					responseEvent = null;
					// Set request Timeout
					if (request.getTimeout() == 0)
						myRequest.target.setTimeout(request.config.getSnmpTimeout());
					else
						myRequest.target.setTimeout(request.getTimeout());
					myRequest.sending(Thread.currentThread());
					responseEvent = api.set(requestPDU, myRequest.target);
				} catch (Exception e) {
					throw new SnmpException("Unable to send request", e);
				} finally {
					myRequest.sending(null);
				}
				if (responseEvent == null) {
					if (log != null)
						log.finest("Setting " + pdu.getOidName()+" to: "+request.getTargetIP()
								+ " Timeout.");
					if ((log != null) && (request.isEnableDebug()))
						log.info("Setting " + pdu.getOidName()+" to: "+request.getTargetIP()
							+ " Timeout.");
					// Set timeouts allow three retries whatever getMaxRetries says: the fourth
					// timeout, after four sends, throws.
					tried++;
					
					// Retry
					if (tried > 3)
						throw new SnmpException("Request timed out",new TimeoutException());
					restart = true;
					// Put back the community if SNMPv1 or v2
					if ((tried == 2) && myRequest.target.getVersion() != 3) {
						((CommunityTarget) myRequest.target)
								.setCommunity(new OctetString(myRequest
										.config.getCommunity()));
					}
					try {
						Thread.sleep(setRetrySleep);
					} catch (Exception ex) {
						throw new SnmpException("Request timed out",new TimeoutException());
					}
					// A timed-out attempt skips result processing and goes back to the top of the
					// loop, where the write community is set again before resending.
					continue;
				}
				
				// Processing Result
				SnmpCommonSnmp4J.generateResultFromResponse(pdu, log, request,
						responseEvent, result, mibTranslator);
				// Restart is only tried for 1 time
				if (result.getErrorCode() == 6 && ++tried <= 1) {
					// An error code of 6 (noAccess in SNMP error-status) gets one more send, but
					// only when no timeout happened for this PDU, because tried already counts
					// timeouts. With tried at 0 the increment gives 1 and the retry runs; with
					// tried at 1 it gives 2 and the loop stops.
					restart = true;
					// Put back the community if SNMPv1 or v2
					if (myRequest.target.getVersion() != 3) {
						((CommunityTarget) myRequest.target).setCommunity(new OctetString(myRequest.config.getCommunity()));
					}
				}
			}
			// Wait between two requests
			Thread.sleep(request.getConfig().getSnmpPause());
		}

		return result;
	}
	
	/**
	 * Check if SNMP API and Request are initialized
	 * 
	 * @param request
	 *            Request
	 * @throws SnmpException
	 *             Error
	 */
	private void checkSession(SnmpRequestSnmp4J request) throws SnmpException {
		// Only the target is checked; a request without one has no open session.
		if (request.target == null) {
			throw new SnmpException("SNMP Session not opened");
		}
	}
	
	/**
	 * Prepare a single PDU request
	 * 
	 * @param request
	 *            Request
	 * @param pdu
	 *            PDU to prepare
	 * @param pduType
	 *            The requested type
	 * @return Snmp4j PDU
	 * @throws SnmpException
	 *             Error
	 */
	private PDU prepareSingleRequestPDU(SnmpRequestSnmp4J request, SnmpPDU pdu,
			int pduType) throws SnmpException {
		try
		{
			return prepareSingleRequestPDU(request, pdu, pduType, false);
		}
		catch(Exception ex)
		{
			// A failure whose message contains "engineid is wrong", in any letter case, is retried
			// once with forceUSMRemoveAll set, so the cached USM user for that engine is dropped
			// and rebuilt. A second failure is thrown to the caller.
			if (String.valueOf(ex.getMessage()).toLowerCase().contains("engineid is wrong")) {
				return prepareSingleRequestPDU(request, pdu, pduType, true);
			}
			throw ex;
		}
	}

	/**
	 * Initialize default security protocols
	 */
	public void addDefaultSecurityProtocols(){
		// Registers into the process-wide SecurityProtocols singleton. It is invoked only when no
		// USM is present yet.
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC128SHA224());
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC192SHA256());
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC256SHA384());
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC384SHA512());
		SecurityProtocols.getInstance().addPrivacyProtocol(new PrivDES());
		SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES128());
		SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192());
		SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256());
		SecurityProtocols.getInstance().addPrivacyProtocol(
				new PrivAES192With3DESKeyExtension());
		SecurityProtocols.getInstance().addPrivacyProtocol(
				new PrivAES256With3DESKeyExtension());
		SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
	}
	
	/**
	 * Prepare a single PDU request
	 * 
	 * @param request
	 *            Request
	 * @param pdu
	 *            PDU to prepare
	 * @param pduType
	 *            The requested type
	 * @param forceUSMRemoveAll
	 *            Remove the USM users before adding the user again
	 * @return Snmp4j PDU
	 * @throws SnmpException
	 *             Error
	 */
	private PDU prepareSingleRequestPDU(SnmpRequestSnmp4J request, SnmpPDU pdu,
			int pduType, boolean forceUSMRemoveAll) throws SnmpException {

		OID oid = new OID(pdu.getOidNumber());
		if (oid.getValue() == null) {
			throw new SnmpException("Invalid or unknown OID: "
					+ pdu.getOidNumber());
		}
		VariableBinding vb = null;
		PDU requestPDU = null;
		// SNMPv3 needs a ScopedPDU to carry the context, and the cast when setting the context
		// name relies on this.
		if (request.target.getVersion() == 3) {
			requestPDU = new ScopedPDU();
		} else {
			requestPDU = new PDU();
		}

		try {
			if (pduType == PDU.SET) {
				// A SET always sends the value as an OctetString built from the PDU bytes. GET and
				// GETNEXT send a binding with no value.
				vb = new VariableBinding(oid, new OctetString(pdu.getByteValue()));
			} else
				vb = new VariableBinding(oid);
			
			requestPDU.add(vb);
			requestPDU.setType(pduType);
			// Set request Timeout
			if (request.getTimeout() == 0)
				request.target.setTimeout(request.config.getSnmpTimeout());
			else
				request.target.setTimeout(request.getTimeout());

			// SNMP v3 only
			if (request.target.getVersion() == 3) {
				OctetString userName = new OctetString(request.getConfig().getUserName());
				OctetString engineID = null;
				UsmUserEntry setUser = null;
				try {
					// The security protocols, USM and TSM are registered in process-wide SNMP4J
					// singletons, so every instance in the JVM shares them. The local engine ID is
					// freshly generated and engine boots start at 0.
					if (api.getUSM() == null) {
						OctetString localEngineID = new OctetString(MPv3.createLocalEngineID());

						// For v3 we need the USM
						addDefaultSecurityProtocols();
						USM usm = new USM(
								SecurityProtocols.getInstance(),
								localEngineID, 0);
						SecurityModels.getInstance().addSecurityModel(usm);
						
						TSM tsm = new TSM(localEngineID, false);
						SecurityModels.getInstance().addSecurityModel(tsm);
					}
					
					// Perform engine discovery
					if (request.getEngineId() == null) {
						// Discovery runs only while the request has no engine ID. The discovered
						// value is stored on the request and reused by later calls. A null result
						// is raised here and wrapped by the catch below.
						request.setEngineId(api.discoverAuthoritativeEngineID(
								GenericAddress.parse(String.format("udp:%s/%s",request.getTarget(),request.config.getSnmpPort())),
								request.config.getSnmpTimeout()));
						if (request.getEngineId() == null)
							throw new Exception("SNMP v3 Engine Id discovery failed");
					}
					
					// Add user 
					engineID = new OctetString(request.getEngineId());
					OID authenticationProtocol = SnmpCommonSnmp4J.translateAuthProtocol(AuthenticationProtocolEnum.get(request.getConfig().getAuthProtocol()));
					OID privacyProtocol = SnmpCommonSnmp4J.translatePrivProtocol(PrivacyProtocolEnum.get(request.getConfig().getPrivProtocol()));
					
					// Remove all other users
					if (api.getUSM() != null) {
						// The stored user is replaced only when forced or when the request asks
						// for a clear, and the flag is reset so the clear happens once. Otherwise
						// an existing entry is reused as is, so changed passwords or protocols in
						// the configuration take effect only after a clear.
						if (forceUSMRemoveAll == true || request.isClearUSM()) {
							api.getUSM().removeAllUsers(engineID, userName);
							request.setClearUSM(false);
						} else {
							setUser = api.getUSM().getUserTable().getUser(engineID, userName);
						}
					}
					
					// add new users
					if (setUser == null) {
						OctetString authenticationPassphrase = new OctetString(request.getConfig().getAuthPassword());
						OctetString privacyPassphrase = new OctetString(request.getConfig().getPrivPassword());
							
						api.getUSM().addUser(
							userName,
							engineID,
							new UsmUser(userName,
								authenticationProtocol,
								authenticationPassphrase,
								privacyProtocol,
								privacyPassphrase));
					}
				
					// Set the security level
					if (authenticationProtocol == null
							&& privacyProtocol == null) {
						request.target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
					} else if (authenticationProtocol != null
							&& privacyProtocol == null) {
						request.target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
					} else if (authenticationProtocol != null
							&& privacyProtocol != null) {
						request.target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
					}
					
					// Set context
					((ScopedPDU) requestPDU).setContextName(new OctetString(request.getConfig().getContext()));
					
					// The security name and authoritative engine ID tie the target to the USM user
					// added above for this engine.
					request.target.setSecurityName(userName);
					((UserTarget) request.target).setAuthoritativeEngineID(request.getEngineId());
				} catch (Exception e) {
					// On any SNMPv3 setup failure the user entry for this engine ID is removed, so
					// the next call adds it again from the current configuration.
					if ((engineID != null) && (userName != null))
						api.getUSM().removeAllUsers(engineID, userName);

					throw new SnmpException("SNMPv3 protocol error Error: 10 - "
							+ e.getMessage(), request.getTargetIP());
				}
			}
			return requestPDU;
		} catch (Exception e) {
			throw new SnmpException(e);
		}
	}
	
	/**
	 * Creates a new instance of SnmpRequest with the given default configuration
	 * 
	 * @return SnmpRequestSnmp4J
	 */
	@Override
	public SnmpRequest getNewRequestInstance(SnmpConfiguration configuration){
		return new SnmpRequestSnmp4J(this, configuration);
	}
	
	/**
	 * Discard and free used resources
	 */
	@Override
	public void discard(){
		// api is set to null afterwards, so a second call does nothing. Close errors are printed,
		// not thrown.
		if (api != null){
			try {
				api.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			api = null;
		}
	}
	
	/**
	 * Override for the finalize method to close the SNMP API
	 */
	@Override
	public void finalize(){
		// Lets garbage collection release the UDP transport if discard was never called.
		discard();		
	}
}
