package components.snmp;

import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.adventnet.snmp.snmp2.usm.USMUtils;

import java.util.concurrent.TimeoutException;

class SnmpAPIWebNMS extends SnmpAPI {
	
	/**
	 * Pauses in milliseconds before a retry after a timeout: walk steps, GET/GETNEXT, and SET.
	 */
	protected int getWalkRetrySleep = 2000;
	protected int getRetrySleep = 1000;
	protected int setRetrySleep = 1000;
	protected com.adventnet.snmp.snmp2.SnmpAPI api = null;
	
	public SnmpAPIWebNMS(MibTranslator mtr) {
		super();
		this.mibTranslator = mtr;
		initSnmpApi();
	}
	
	
	/**
	 * One library API per instance, started right away. discard() closes it.
	 */
	private void initSnmpApi() {
		api = new com.adventnet.snmp.snmp2.SnmpAPI();
		api.setName("SnmpApi"); 
		api.start(); 
	}


	public SnmpResult snmpGet(SnmpRequest req) throws SnmpException, Exception {
		
		// Only requests made by getNewRequestInstance are accepted; any other SnmpRequest fails
		// this cast.
		SnmpRequestWebNMS nms = (SnmpRequestWebNMS) req; // Extract webnms-specific stuff
		
		// The session belongs to the request; this class only checks that one is open and never
		// opens or closes it.
		checkSession(nms); // Check if session is there
				
		SnmpResult res = new SnmpResult(req); // new result object
		com.adventnet.snmp.snmp2.SnmpPDU retPDU = null; // result pdu, webnms object
		com.adventnet.snmp.snmp2.SnmpPDU reqPDU = null; // request pdu, webnms object
		boolean retry = false; // will be true if the request to be sent again
		int currentTry=0; // holds the current try count

		for (SnmpPDU nextPDU : req.getPduList()) { // process all oids in pdu list
			retry = true;
			currentTry=0; // prepare try count

			while (retry) { // while re-request needed (for timeouts)

				retry = false; // prepare single try
				if (log!=null && req.isEnableDebug()) log.info("Preparing Request PDU for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP());
				// Each OID goes out in its own PDU and gets its own retries. A timeout on any one
				// fails the whole request, and earlier results are discarded.
				reqPDU = prepareSingleRequestPDU(nms, nextPDU, (byte) 160); // Prepare the PDU (GET)
				try {
					if (log!=null) log.finest("Requesting: " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " try: " + (currentTry + 1));
					if (log!=null && req.isEnableDebug()) log.info("Requesting (get): " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " try: " + (currentTry + 1));
					// A null reply means timeout and is retried below. A library SnmpException
					// aborts the whole request without retry.
					retPDU = nms.session.syncSend(reqPDU); // single oid, sync send
				} catch (com.adventnet.snmp.snmp2.SnmpException e1) { // Send error
					throw new SnmpException("Unable to send request", e1);
				}

				if (retPDU == null) { // retPDU == null => timeout

					if (log!=null) log.finest("Request " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " Timeout.");
					if (log!=null && req.isEnableDebug()) log.info("Request " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " Timeout.");
					currentTry++; // try counter ++
					// With getMaxRetries() = n there are up to n + 1 sends per OID. Example: n = 2
					// gives three tries and two pauses of getRetrySleep.
					if (currentTry <= req.getMaxRetries()) { // try again
						retry = true; // Retry this one
						// An interrupted pause is reported as a timeout, not as an interruption.
						try {Thread.sleep(this.getRetrySleep);} // Save nasty devices
						catch (Exception e) {throw new SnmpException("Request timed out", new TimeoutException());} 
					} else {
						throw new SnmpException("Request timed out", new TimeoutException()); // timeout after n tries
					}
				}
			}
			// At this time, result pdu is good.... 
			if (log!=null && req.isEnableDebug()) log.info("Parsing Result for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP());
			SnmpCommonWebNMS.generateResultFromPDU(retPDU, res, mibTranslator); // Generate internal format
			// Debug output only. A failed lookup or cast is swallowed, so logging can never fail
			// the request.
			try { if (log!=null && req.isEnableDebug()) log.info("Result for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " -> " + res.getResultList().get(nextPDU.getOidNumber()).getValue()); } catch (Exception e) { /* ignore */ }
			// The pause also follows the last OID, so every request ends with one getSnmpPause()
			// delay.
			Thread.sleep(req.getConfig().getSnmpPause());
			
		}
		
		return res; // return generated result

	}
	
	
	public SnmpResult snmpGetNext(SnmpRequest req) throws SnmpException, Exception {
		
		SnmpRequestWebNMS nms = (SnmpRequestWebNMS) req; // Extract webnms-specific stuff		
		checkSession(nms); // Check if session is there		
		SnmpResult res = new SnmpResult(req); // new result object
		com.adventnet.snmp.snmp2.SnmpPDU retPDU = null; // result pdu, webnms object
		com.adventnet.snmp.snmp2.SnmpPDU reqPDU = null; // request pdu, webnms object
		boolean retry = false; // will be true if the request to be sent again
		int currentTry=0; // holds the current try count
		
		for (SnmpPDU nextPDU : req.getPduList()) { // process all oids in pdu list
			
			retry = true;
			currentTry=0; // prepare try count
			
			while (retry) { // while re-request needed (for timeouts)

				retry = false; // prepare single try				
				if (log!=null && req.isEnableDebug()) log.info("Preparing Request PDU for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP());
				reqPDU = prepareSingleRequestPDU(nms, nextPDU, (byte) 161); // Prepare the PDU (GETNEXT)				
				try {
					if (log!=null) log.finest("Requesting: " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " try: " + (currentTry + 1));
					if (log!=null && req.isEnableDebug()) log.info("Requesting (getNext): " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " try: " + (currentTry + 1));
					retPDU = nms.session.syncSend(reqPDU); // single oid, sync send
				} catch (com.adventnet.snmp.snmp2.SnmpException e1) { // Send error
					throw new SnmpException("Unable to send request", e1);
				} 
				
				if (retPDU == null) { // retPDU == null => timeout

					if (log!=null) log.finest("Request " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " Timeout.");
					if (log!=null && req.isEnableDebug()) log.info("Request " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " Timeout.");
					currentTry++; // try counter ++
					if (currentTry <= req.getMaxRetries()) { // try again
						retry = true; // Retry this one
						try {Thread.sleep(this.getRetrySleep);} // Save nasty devices
						catch (Exception e) {throw new SnmpException("Request timed out", new TimeoutException());} 
					} else {throw new SnmpException("Request timed out", new TimeoutException()); } // timeout after n tries
				}
				
			}

			// At this time, result pdu is good.... 
			if (log!=null && req.isEnableDebug()) log.info("Parsing Result for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP());
			SnmpCommonWebNMS.generateResultFromPDU(retPDU, res, mibTranslator); // Generate internal format
			try { if (log!=null && req.isEnableDebug()) log.info("Result for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " -> " + res.getResultList().get(nextPDU.getOidNumber()).getValue()); } catch (Exception e) { /* ignore */ }
			Thread.sleep(req.getConfig().getSnmpPause());
			
		}
		
		return res; // return generated result
		
	}

	public SnmpResult snmpWalk(SnmpRequest req) throws SnmpException, Exception {
			
		SnmpRequestWebNMS nms = (SnmpRequestWebNMS) req; // Extract webnms-specific stuff		
		checkSession(nms); // Check if session is there		
		SnmpResult res = new SnmpResult(req); // new result object
		com.adventnet.snmp.snmp2.SnmpPDU reqPDU = null; // request pdu, webnms object		
		boolean retry = false; // will be true if the request to be sent again
		int currentTry=0; // holds the current try count
		SnmpPDU walkStart; // Single PDU from request
		SnmpPDU walkPDU; // the 'current' walk PDU
		
		// Every listed OID is walked separately from its start OID within its root, and all walks
		// add to the same result.
		for (SnmpPDU nextPDU : req.getPduList()) { // process all oids in pdu list (better be only one...
			
			SnmpOID o = new SnmpOID(nextPDU.getOidNumber());
			SnmpOID ro =new SnmpOID(nextPDU.getRootOidNumber());

			// Both the start and the root OID must resolve before anything is sent.
			if (o.toValue()==null) throw new SnmpException("Invalid or unknown OID: "+nextPDU.getOidNumber());
			int[] root = (int[]) ro.toValue(); // extract OID subtree
			if (root==null) { throw new SnmpException("Invalid or unknown OID: "+nextPDU.getRootOidNumber()); }
			if (log!=null) log.finer("Start walk: Root PDU"+nextPDU.getRootOidNumber() + " for: " + req.getTargetIP() + ".");
			if (log!=null && req.isEnableDebug()) log.info("Start walk: Root PDU"+nextPDU.getRootOidNumber() + " for: " + req.getTargetIP() + ".");
			
			walkStart = new SnmpPDU(); // prepare walk pdu
			walkStart.setOidNumber(nextPDU.getOidNumber()); // copy start OID

			currentTry = 0;
			walkPDU = walkStart;

			/*
			Methode:
			------- 
			Request wird mit bestehender PDU gesendet. Reponse wird uebernommen, dann ist die?
			Reponse-PDU der naechste Request naechste Request mit dieser PDU.
			Hochzaehlen des Versuchszaehlers (Timeouts ...)
			Das immer solange, bis ausserhalb des Suchbereiches ergebnisse zurueckkommen
			*/
			
			retry = false;
			com.adventnet.snmp.snmp2.SnmpPDU respPDU_next;
			
			// Ends only by break or exception. The two checks below are the only stop conditions
			// besides errors.
			while (true) {

				// if Request within walk, extract again
				if (!retry) {
					reqPDU = prepareSingleRequestPDU(nms, walkPDU, (byte) 161); // Prepare the PDU (GETNEXT)
					currentTry = 0;
				}

				try {
					if (log!=null) log.finest("Requesting (getNext): " + walkPDU.getOidNumber() + " from: " + req.getTargetIP() + " try: " + (currentTry + 1));
					if (log!=null && req.isEnableDebug()) log.info("Requesting: " + walkPDU.getOidNumber() + " from: " + req.getTargetIP() + " try: " + (currentTry + 1));
					respPDU_next = nms.session.syncSend(reqPDU); // single oid, sync send
				} catch (com.adventnet.snmp.snmp2.SnmpException e1) { // Send error
					throw new SnmpException("Unable to send request", e1);
				} 
				
				if (respPDU_next == null) { // respPDU_next == null => timeout
					if (log!=null) log.finest("Request " + walkPDU.getOidNumber() + " from: " + req.getTargetIP() + " Timeout.");
					if (log!=null && req.isEnableDebug()) log.info("Request " + walkPDU.getOidNumber() + " from: " + req.getTargetIP() + " Timeout.");
					currentTry++; // try counter ++
					if (currentTry <= req.getMaxRetries()) { // try again
						retry = true; // Retry this one
						// The continue skips the checks below, which need a non-null response.
						try {Thread.sleep(this.getWalkRetrySleep); continue;} // Save nasty devices
						catch (Exception e) {throw new SnmpException("Request timed out", new TimeoutException());} 
					} else {throw new SnmpException("Request timed out", new TimeoutException()); } // timeout after n tries
				} else {
					retry = false;
				}
				
				// 1. Is PDU 'resPDU_next' within the subtree?
				// 2. Is PDU 'resPDU_next' equals prev PDU?

				if (log!=null && req!=null) log.finer("Received PDU"+walkPDU.getOidNumber()+" --> Next PDU"+respPDU_next.getObjectID(0).toString() + " for: " + req.getTargetIP() + ".");
				if (log!=null && req!=null && req.isEnableDebug()) log.info("Received PDU"+walkPDU.getOidNumber()+" --> Next PDU"+respPDU_next.getObjectID(0).toString() + " for: " + req.getTargetIP() + ".");
				
				// Stops at the first OID outside the root, so nothing past the subtree ends up in
				// the result.
				if (!isInSubTree(root, respPDU_next.getVariableBinding(0).getObjectID() )) {
					if (log!=null && req!=null) log.finer("Stop walk: Next PDU"+respPDU_next.getObjectID(0).toString()+" not in walk root " + nextPDU.getRootOidNumber() + " for: " + req.getTargetIP() + ".");
					if (log!=null && req!=null && req.isEnableDebug()) log.info("Stop walk: Next PDU"+respPDU_next.getObjectID(0).toString()+" not in walk root " + nextPDU.getRootOidNumber() + " for: " + req.getTargetIP() + ".");
					break;
				}
				// Stops an agent that answers GETNEXT with the OID it was asked for; without this
				// the walk would repeat forever.
				if (respPDU_next.getObjectID(0).toString().equals(walkPDU.getOidNumber())) {
					if (log!=null && req!=null) log.finer("Stop walk: Next PDU"+respPDU_next.getObjectID(0).toString()+" equals current for: " + req.getTargetIP() + ".");
					if (log!=null && req!=null && req.isEnableDebug()) log.info("Stop walk: Next PDU"+respPDU_next.getObjectID(0).toString()+" equals current for: " + req.getTargetIP() + ".");
					break;
				}
					
				// At this time, result pdu is good.... extract the content, the sequence walkPDU -> respPDU_next remains untouched.... 
				if (log!=null && req.isEnableDebug()) log.info("Parsing Result for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP());
				SnmpCommonWebNMS.generateResultFromPDU(respPDU_next, res, mibTranslator); // Generate internal format
				try { if (log!=null && req.isEnableDebug()) log.info("Result for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " -> " + res.getResultList().get(nextPDU.getOidNumber()).getValue()); } catch (Exception e) { /* ingore */ }
				// Advances the cursor. walkPDU is a fresh copy (walkStart), so nextPDU from the
				// request keeps its original start OID.
				walkPDU.setOidNumber(respPDU_next.getObjectID(0).toString());
				Thread.sleep(req.getConfig().getSnmpPause());
				
			}
			
		}
		return res; // return generated result		
	}


	
	public SnmpResult snmpWalk(SnmpRequest req, String testOid) throws SnmpException, Exception {
			
		SnmpRequestWebNMS nms = (SnmpRequestWebNMS) req; // Extract webnms-specific stuff		
		checkSession(nms); // Check if session is there		
		SnmpResult res = new SnmpResult(req); // new result object
		com.adventnet.snmp.snmp2.SnmpPDU retPDU = null; // result pdu, webnms object
		com.adventnet.snmp.snmp2.SnmpPDU reqPDU = null; // request pdu, webnms object		
		boolean retry = false; // will be true if the request to be sent again
		int currentTry=0; // holds the current try count
		SnmpPDU walkStart; // Single PDU from request
		SnmpPDU walkPDU; // the 'current' walk PDU
		
		for (SnmpPDU nextPDU : req.getPduList()) { // process all oids in pdu list (better be only one...
			
			SnmpOID o = new SnmpOID(nextPDU.getOidNumber());
			SnmpOID ro =new SnmpOID(nextPDU.getRootOidNumber());
			SnmpOID testoid =new SnmpOID(testOid);

			if (o.toValue()==null) throw new SnmpException("Invalid or unknown OID: "+nextPDU.getOidNumber());
      // The test OID must also resolve, since it is read before and after every step.
      if (testoid.toValue()==null) throw new SnmpException("Invalid or unknown OID: "+testOid);

      int[] root = (int[]) ro.toValue(); // extract OID subtree
			if (root==null) { throw new SnmpException("Invalid or unknown OID: "+nextPDU.getRootOidNumber()); }
			if (log!=null) log.finer("Start walk: Root PDU"+nextPDU.getRootOidNumber() + " for: " + req.getTargetIP() + ".");
			if (log!=null && req.isEnableDebug()) log.info("Start walk: Root PDU"+nextPDU.getRootOidNumber() + " for: " + req.getTargetIP() + ".");
			
			walkStart = new SnmpPDU(); // prepare walk pdu
			walkStart.setOidNumber(nextPDU.getOidNumber()); // copy start OID
      SnmpPDU walkTest = new SnmpPDU(); // prepare test pdu
      walkTest.setOidNumber(testOid); // copy test OID

      currentTry = 0;
			walkPDU = walkStart;

      /*
			Methode:
			------- 
			Request wird mit bestehender PDU gesendet. Reponse wird uebernommen, dann ist die?
			Reponse-PDU der naechste Request naechste Request mit dieser PDU.
			Hochzaehlen des Versuchszaehlers (Timeouts ...)
			Das immer solange, bis ausserhalb des Suchbereiches ergebnisse zurueckkommen
			*/

      retry = false;
      com.adventnet.snmp.snmp2.SnmpPDU respPDU_next;

      // Test value before walk
      com.adventnet.snmp.snmp2.SnmpPDU testReqPDU = prepareSingleRequestPDU(nms, walkTest, (byte) 160);
      // Sent without the timeout retry loop. A null reply just leaves the reference value empty.
      retPDU = nms.session.syncSend(testReqPDU);
      String valTestBefore = "";
      if (retPDU != null) {
        valTestBefore = retPDU.getVariableBinding(0).getVariable().getVarObject().toString();
      }
      if (log!=null) log.info("PDU Testvalue: " + valTestBefore);

      while (true) {

        // if Request within walk, extract again
				if (!retry) {
					reqPDU = prepareSingleRequestPDU(nms, walkPDU, (byte) 161); // Prepare the PDU (GETNEXT)
					currentTry = 0;
				}

				try {
					if (log!=null) log.finest("Requesting (getNext): " + walkPDU.getOidNumber() + " from: " + req.getTargetIP() + " try: " + (currentTry + 1));
					if (log!=null && req.isEnableDebug()) log.info("Requesting: " + walkPDU.getOidNumber() + " from: " + req.getTargetIP() + " try: " + (currentTry + 1));
					respPDU_next = nms.session.syncSend(reqPDU); // single oid, sync send
				} catch (com.adventnet.snmp.snmp2.SnmpException e1) { // Send error
					throw new SnmpException("Unable to send request", e1);
				} 
				
				if (respPDU_next == null) { // respPDU_next == null => timeout
					if (log!=null) log.finest("Request " + walkPDU.getOidNumber() + " from: " + req.getTargetIP() + " Timeout.");
					if (log!=null && req.isEnableDebug()) log.info("Request " + walkPDU.getOidNumber() + " from: " + req.getTargetIP() + " Timeout.");
					currentTry++; // try counter ++
					if (currentTry <= req.getMaxRetries()) { // try again
						retry = true; // Retry this one
						try {Thread.sleep(this.getWalkRetrySleep); continue;} // Save nasty devices
						catch (Exception e) {throw new SnmpException("Request timed out", new TimeoutException());} 
					} else {throw new SnmpException("Request timed out", new TimeoutException()); } // timeout after n tries
				} else {
					retry = false;
				}
				
				// 1. Is PDU 'resPDU_next' within the subtree?
				// 2. Is PDU 'resPDU_next' equals prev PDU?

				if (log!=null && req!=null) log.finer("Received PDU"+walkPDU.getOidNumber()+" --> Next PDU"+respPDU_next.getObjectID(0).toString() + " for: " + req.getTargetIP() + ".");
				if (log!=null && req!=null && req.isEnableDebug()) log.info("Received PDU"+walkPDU.getOidNumber()+" --> Next PDU"+respPDU_next.getObjectID(0).toString() + " for: " + req.getTargetIP() + ".");

				if (!isInSubTree(root, respPDU_next.getVariableBinding(0).getObjectID() )) {
					if (log!=null && req!=null) log.finer("Stop walk: Next PDU"+respPDU_next.getObjectID(0).toString()+" not in walk root " + nextPDU.getRootOidNumber() + " for: " + req.getTargetIP() + ".");
					if (log!=null && req!=null && req.isEnableDebug()) log.info("Stop walk: Next PDU"+respPDU_next.getObjectID(0).toString()+" not in walk root " + nextPDU.getRootOidNumber() + " for: " + req.getTargetIP() + ".");
					break;
				}
				if (respPDU_next.getObjectID(0).toString().equals(walkPDU.getOidNumber())) {
					if (log!=null && req!=null) log.finer("Stop walk: Next PDU"+respPDU_next.getObjectID(0).toString()+" equals current for: " + req.getTargetIP() + ".");
					if (log!=null && req!=null && req.isEnableDebug()) log.info("Stop walk: Next PDU"+respPDU_next.getObjectID(0).toString()+" equals current for: " + req.getTargetIP() + ".");
					break;
				}

        // At this time, result pdu is good.... extract the content, the sequence walkPDU -> respPDU_next remains untouched....
        if (log!=null && req.isEnableDebug()) log.info("Parsing Result for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP());
        SnmpCommonWebNMS.generateResultFromPDU(respPDU_next, res, mibTranslator); // Generate internal format
        try { if (log!=null && req.isEnableDebug()) log.info("Result for OID: " + nextPDU.getOidName() + " from: " + req.getTargetIP() + " -> " + res.getResultList().get(nextPDU.getOidNumber()).getValue()); } catch (Exception e) { /* ignore */ }
        walkPDU.setOidNumber(respPDU_next.getObjectID(0).toString());

        // Test value after walk step & compare with before
        com.adventnet.snmp.snmp2.SnmpPDU testRespPDU = nms.session.syncSend(testReqPDU);
        String valTestAfter = "";
        if (testRespPDU != null) {
          valTestAfter = testRespPDU.getVariableBinding(0).getVariable().getVarObject().toString();
        }
        // Compared case-insensitively. A null test response counts as "", so a lost test read
        // stops the walk when the earlier value was not empty. The step that changed it is already
        // in the result.
        if (!valTestAfter.equalsIgnoreCase(valTestBefore)) {
          if (log!=null) log.info("Stop walk: PDU"+respPDU_next.getObjectID(0).toString() + " has changed Testvalue to: " + valTestAfter);
          break;
        }

        Thread.sleep(req.getConfig().getSnmpPause());

      }

		}
		return res; // return generated result		
	}

	
	
	public SnmpResult snmpSet(SnmpRequest req) throws SnmpException, Exception {
		SnmpRequestWebNMS nms = (SnmpRequestWebNMS) req; // Extract webnms-specific stuff		
		checkSession(nms); // Check if session is there		
		SnmpResult res = new SnmpResult(req); // new result object
		com.adventnet.snmp.snmp2.SnmpPDU retPDU = null; // result pdu, webnms object
		com.adventnet.snmp.snmp2.SnmpPDU reqPDU = null; // request pdu, webnms object		
		boolean retry = false; // will be true if the request to be sent again
		int currentTry=0; // holds the current try count
		
		for (SnmpPDU nextPDU : req.getPduList()) { // process all oids in pdu list
			
			retry = true;
			currentTry=0; // prepare try count
			
			while (retry) { // while re-request needed (for timeouts)

				retry = false; // prepare single try
				// Runs at the top of every attempt, so each send, including each retry, starts out
				// with the write community.
				nms.session.setCommunity(req.config.getWriteCommunity()); // Set write community
				reqPDU = prepareSingleRequestPDU(nms, nextPDU, (byte) 163); // Prepare the PDU (SET)				
				try {
					if (log!=null) log.finest("Setting: " + nextPDU.getOidName() + " to: " + req.getTargetIP() + " try: " + (currentTry + 1));
					if (log!=null && req.isEnableDebug()) log.info("Setting: " + nextPDU.getOidName() + " to: " + req.getTargetIP() + " try: " + (currentTry + 1));
					retPDU = nms.session.syncSend(reqPDU); // single oid, sync send
				} catch (com.adventnet.snmp.snmp2.SnmpException e1) { // Send error
					throw new SnmpException("Unable to send request", e1);
				} 
				
				if (retPDU == null) { // retPDU == null => timeout					
					if (log!=null) log.finest("Setting " + nextPDU.getOidName() + " to: " + req.getTargetIP() + " Timeout.");
					if (log!=null && req.isEnableDebug()) log.info("Setting " + nextPDU.getOidName() + " to: " + req.getTargetIP() + " Timeout.");
					currentTry++; // try counter ++
					// SET retries are fixed at 3 (up to four sends) and do not follow
					// req.getMaxRetries().
					if (currentTry <= 3) { // try again
						retry = true; // Retry this one						
						if (currentTry==2) nms.session.setCommunity(req.config.getCommunity()); // fallback to read community
						try {Thread.sleep(this.setRetrySleep);} // Save nasty devices
						catch (Exception e) {throw new SnmpException("Request timed out", new TimeoutException());} 
					} else {
						throw new SnmpException("Request timed out", new TimeoutException()); // timeout after n tries
					}
				}
				
			}
			
			SnmpCommonWebNMS.generateResultFromPDU(retPDU, res, mibTranslator); // Generate internal format
			Thread.sleep(req.getConfig().getSnmpPause());
			
		}
		
		return res; // return generated result
		

	}
	
	
	
	

	/***********************************************\
	  Methode zur Erzeugung einer Original WebNMS-PDU 
	  fuer mehrere OIDs mit einem Befehl
	\***********************************************/
	
	private com.adventnet.snmp.snmp2.SnmpPDU prepareBatchRequestPDU(SnmpRequestWebNMS req, byte cmd) throws SnmpException, Exception {
		
		com.adventnet.snmp.snmp2.SnmpPDU retPDU = null; // Return original WebNMS-pdu
		
		for (SnmpPDU spdu : req.getPduList()) {
			// The first OID builds the full PDU with header and security settings. Later OIDs are
			// only appended as NULL bindings. An empty list returns null.
			if (retPDU == null) {
				retPDU = prepareSingleRequestPDU(req, spdu, cmd); // create a new pdu, do not add the current
			} else {
				SnmpOID o = new SnmpOID(spdu.getOidNumber());
				if (o.toValue()==null) throw new SnmpException("Invalid or unknown OID: "+spdu.getOidNumber());
				retPDU.addNull(o);
			}
		}
		
		return retPDU;
	}


	
	/***********************************************\
	  Methode zur Erzeugung einer Original WebNMS-PDU 
	  fuer eine Einzelne OID
	\***********************************************/

	private com.adventnet.snmp.snmp2.SnmpPDU prepareSingleRequestPDU(SnmpRequestWebNMS req, SnmpPDU spdu, byte cmd) throws SnmpException {
		try {
			return prepareSingleRequestPDU(req, spdu, cmd, false);
		} catch (Exception ex) {
			// A stale SNMPv3 engine entry shows up as an "engineid is wrong" message. The PDU is
			// then rebuilt once with a forced engine reset. A second failure propagates.
			if (String.valueOf(ex.getMessage()).toLowerCase().contains("engineid is wrong")) {
				return prepareSingleRequestPDU(req, spdu, cmd, true);
			} else {
				throw ex;
			}
		}
	}

	private com.adventnet.snmp.snmp2.SnmpPDU prepareSingleRequestPDU(SnmpRequestWebNMS req, SnmpPDU spdu, byte cmd, boolean resetEngine) throws SnmpException {

		SnmpOID o = new SnmpOID(spdu.getOidNumber());
		if (o.toValue()==null) throw new SnmpException("Invalid or unknown OID: "+spdu.getOidNumber()); 
		// Target and port come from the request and its configuration. The SNMPv3 engine table
		// below is keyed by the same pair.
		UDPProtocolOptions protocolOptions = new UDPProtocolOptions(req.getTarget(),req.config.getSnmpPort());
		com.adventnet.snmp.snmp2.SnmpPDU retPDU = new com.adventnet.snmp.snmp2.SnmpPDU(); // Return original WebNMS-pdu
		retPDU.setProtocolOptions(protocolOptions);
		// A request timeout of 0 means "use the configured SNMP timeout".
		if (req.getTimeout()==0) retPDU.setTimeout(req.config.getSnmpTimeout()); else retPDU.setTimeout(req.getTimeout());
		retPDU.setCommand(cmd);		
		
		
		/* SNMP Protokollabhaengige Befuellung der PDU */
		if (cmd == (byte) 163) { // abhaengig von SNMP Command (SET)
			this.addvarbind(retPDU, o, spdu.getValueType(), spdu.getValue(), spdu.getByteValue()); // add value type and value		
		} else {
			retPDU.addNull(o); // VarBindList (only OID, no value)
		}
		
	    retPDU.setBroadCastEnable(req.isBroadcast());
	    

	    
	    /* Protokollabhaengige Generierung von Header und SecurityLevel */
	    
		if (req.session.getVersion()==3) { // SNMPv3
						
			retPDU.setUserName(req.getConfig().getUserName().getBytes());
			retPDU.setContextName(req.getConfig().getContext().getBytes());
			retPDU.setContextID(req.getConfig().getContextId().getBytes());

			// discover engineID
			SnmpEngineTable ste = req.session.getSnmpAPI().getSnmpEngine();
			// Looked up by target IP and port. This is null when the agent has not yet been
			// discovered through this API.
			SnmpEngineEntry engentry = ste.getEntry(req.getTargetIP(), protocolOptions.getRemotePort());
			String currentStep = "";
			try {

				// A clear-USM request is one-shot: the flag is reset here, so only the next PDU
				// built for this request rediscovers the engine.
				if (resetEngine || req.isClearUSM()) {
					ste.removeEntry(req.getTargetIP(), req.config.getSnmpPort());					
					req.setClearUSM(false);
					engentry = null;
				}

				if (engentry == null) {
					int auth = SnmpCommonWebNMS.translateAuthProtocol(AuthenticationProtocolEnum.get(req.getConfig().getAuthProtocol()));
					int priv = SnmpCommonWebNMS.translatePrivProtocol(PrivacyProtocolEnum.get(req.getConfig().getPrivProtocol()));
					currentStep = "discoverSnmpEngineID: ";
					engentry = new SnmpEngineEntry(req.getTargetIP(), req.config.getSnmpPort());
					// The entry is added before discovery, so the catch below can drop a
					// half-built entry and the next request rediscovers from scratch.
					ste.addEntry(engentry);
					engentry.discoverSnmpEngineID(req.session, 1000, 3);

					currentStep = "timeSynchronize: ";
					USMUserEntry user = new USMUserEntry(req.getConfig().getUserName().getBytes(), engentry.getEngineID());
					user.setAuthProtocol(auth);
					user.setAuthPassword(req.getConfig().getAuthPassword().getBytes());
					user.setPrivProtocol(priv);
					user.setPrivPassword(req.getConfig().getPrivPassword().getBytes());
					user.setAuthKey(USMUtils.password_to_key(user.getAuthProtocol(), req.getConfig().getAuthPassword().getBytes(), req.getConfig().getAuthPassword().getBytes().length, engentry.getEngineID(), 51));  // no privacy key at this time
					user.setPrivKey(USMUtils.password_to_key(user.getAuthProtocol(), req.getConfig().getPrivPassword().getBytes(), req.getConfig().getPrivPassword().getBytes().length, engentry.getEngineID(), priv));
					user.setEngineEntry(engentry);

					// Set the security level (20 = no auth, 51 = no priv)
					if (auth == 20 && priv == 51) {
						user.setSecurityLevel((byte) 0);
					} else if (auth != 20 && priv == 51) {
						user.setSecurityLevel((byte) 1);
					} else if (auth != 20 && priv != 51) {
						user.setSecurityLevel((byte) 3);
					}

					((USMUserTable) this.api.getSecurityProvider().getTable(3)).addEntry(user);
					user.timeSynchronize(req.session, protocolOptions);
					// Re-read from the table after time synchronisation, so the engine ID put on
					// the PDU is the one the table now holds.
					engentry = ste.getEntry(req.getTargetIP(), protocolOptions.getRemotePort());
				}
			}
			catch (Exception ex) {
				// Any failure in discovery or time sync drops the engine entry, so the next call
				// starts over. The message names the step that failed.
				ste.removeEntry(req.getTargetIP(), req.config.getSnmpPort());				
				throw new SnmpException("SNMPv3 protocol error Error: 10 - "+currentStep+ex.getMessage(), req.getTargetIP());
			}

			retPDU.setContextName(req.getConfig().getContext().getBytes());
			retPDU.setContextID(req.getConfig().getContextId().getBytes());
			// Without an engine entry the PDU goes out with no engine ID set.
			if (engentry != null) retPDU.setEngineID(engentry.getEngineID());

		}
		    
		return retPDU;
	}
	
	
	
	/**************************************\
	  Werte hinzufuegen - nur fuer SetPDUs 
	\**************************************/
	
	private void addvarbind(com.adventnet.snmp.snmp2.SnmpPDU retPDU, SnmpOID o, String type, String value, byte[] bytevalue) throws SnmpException {
		
	    // Tags are the standard ASN.1/SNMP ones: 2 INTEGER, 4 OCTET STRING, 6 OID, 64 IpAddress,
	    // 65 Counter, 66 Gauge, 67 TimeTicks, 68 Opaque.
	    byte  syntax = 0;
	    if (type.equals("INTEGER")) {
	    	syntax = 2; 
	    } else if (type.equals("STRING")) {
	        syntax = 4;  
	    } else if (type.equals("GAUGE")) {
	        syntax = 66;    
	    } else if (type.equals("TIMETICKS")) {
	        syntax = 67;
	    } else if (type.equals("OPAQUE")) {
	        syntax = 68;
	    } else if (type.equals("IPADDRESS")) {
	        syntax = 64;        
	    } else if (type.equals("COUNTER")) {
	        syntax = 65;        
	    } else if (type.equals("OID")) {
	        syntax = 6;
	    } else if (type.equals("BITS")) {
	        // BITS has no own tag here and is sent as OCTET STRING (tag 4).
	        syntax = 4; // sent as string
	    } else {
	        // An unknown type fails the SET before anything is sent.
	        System.err.println("Invalid variable type: " + type);
	        throw new SnmpException("Invalid variable type: " + type);
	    }
	    
	    SnmpVar newvar = null;
	    
		try {

			// For STRING, raw bytes take precedence over the text value, so non-text octets are
			// sent unchanged.
			if (type.equals("STRING") && bytevalue!=null) {
				newvar = new SnmpString(bytevalue);
			} else {
				newvar = SnmpVar.createVariable(value, syntax);
			}
		} catch (com.adventnet.snmp.snmp2.SnmpException e) { // variable creation problem
			throw new SnmpException(e.getMessage(), e);
		}

		retPDU.addVariableBinding(new SnmpVarBind(o, newvar)); // ... and finally assign	    
	}


	
	private void checkSession(SnmpRequestWebNMS nms) throws SnmpException {
		if (nms.session == null) {
			throw new SnmpException("SNMP Session not opened");
		}
	}


	
	/**
	 * True when o has root as a prefix; equal to root also counts. Example: with root
	 * 1.3.6.1.2.1.2, 1.3.6.1.2.1.2.2.1.1.3 is inside but 1.3.6.1.2.1.3.1 is not.
	 */
	private static boolean isInSubTree(int[] root, SnmpOID o) {
		if (o.toValue() == null) {
			return false;
		}
		int[] id = (int[]) o.toValue();
		if (id == null) {
			return false;
		}
		// An OID shorter than the root cannot lie below it; this also keeps the loop within id's
		// bounds.
		if (id.length < root.length) {
			return false;
		}
		for (int i = 0; i < root.length; i++) {
			if (id[i] != root[i]) {
				return false;
			}
		}
		return true;		
	}



	public SnmpRequest getNewRequestInstance(SnmpConfiguration c) {
		return (new SnmpRequestWebNMS(this, c));
	}

	/**
	 * Idempotent: api is nulled after close, so a second call, for example from finalize, does
	 * nothing.
	 */
	public void discard() {
		if (api != null) {
			api.close();
			api = null;
		}
	}

	
	public void finalize() {
		discard();
	}
	
	
	
}
