package gov.va.oit.oed.vaww;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPVersion;
import org.apache.xmlbeans.XmlException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the real patient-identity service, which can't be had here. It serves the four
 * operations of VAIdMStub over SOAP on 127.0.0.1, keeps the patients it is given in memory and
 * computes every answer from them. A request that lacks what its operation needs gets a SOAP
 * Client fault.
 */
public class VAIdMService implements HttpHandler {
   private static final String V3 = "urn:hl7-org:v3";
   private static final String PATIENT = "controlActProcess/subject/registrationEvent/subject1/patient";
   private static final String PARAMETERS = "controlActProcess/queryByParameter/parameterList";
   private static final OMFactory FACTORY = OMAbstractFactory.getOMFactory();
   // Each patient element under each of its ids, "root^extension", in the order they came.
   private final Map patients = new LinkedHashMap();
   private final HttpServer server;

   public VAIdMService(int port) throws IOException {
      this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      this.server.createContext("/", this);
      this.server.start();
   }

   public static void main(String[] args) throws IOException {
      VAIdMService service = new VAIdMService(Integer.parseInt(args[0]));
      System.out.println("VAIdM stand-in serving http://127.0.0.1:" + service.getPort() + "/");
   }

   public int getPort() {
      return this.server.getAddress().getPort();
   }

   public void stop() {
      this.server.stop(0);
   }

   /** Answers in the SOAP version of the request, writing the reply through the stub's data sources. */
   public void handle(HttpExchange exchange) throws IOException {
      SOAPEnvelope request = OMXMLBuilderFactory.createSOAPModelBuilder(exchange.getRequestBody(), null).getSOAPEnvelope();
      SOAPFactory factory = (SOAPFactory)request.getOMFactory();
      SOAPEnvelope reply = factory.getDefaultEnvelope();
      int status = 200;
      try {
         OMElement message = request.getBody().getFirstElement();
         QName name = message == null ? null : message.getQName();
         OMElement answer;
         if(new QName(V3, "PRPA_IN201301UV02").equals(name)) {
            answer = this.register(message, false);
         } else if(new QName(V3, "PRPA_IN201302UV02").equals(name)) {
            answer = this.register(message, true);
         } else if(new QName(V3, "PRPA_IN201305UV02").equals(name)) {
            answer = this.findCandidates(message);
         } else if(new QName(V3, "PRPA_IN201309UV02").equals(name)) {
            answer = this.getIdentifiers(message);
         } else {
            throw new IllegalArgumentException("The service has no operation for the body element " + name);
         }
         reply.getBody().addChild(answer);
      } catch (IllegalArgumentException e) {
         status = 500;
         SOAPFault fault = factory.createSOAPFault(reply.getBody());
         factory.createSOAPFaultCode(fault).setValue(factory.getSOAPVersion().getSenderFaultCode());
         if(factory.getSOAPVersion() == SOAPVersion.SOAP11) {
            factory.createSOAPFaultReason(fault).setText(e.getMessage());
         } else {
            factory.createSOAPFaultText(factory.createSOAPFaultReason(fault)).setText(e.getMessage());
         }
      } catch (XmlException e) {
         throw new IOException(e);
      } catch (XMLStreamException e) {
         throw new IOException(e);
      }
      exchange.getResponseHeaders().set("Content-Type", factory.getSOAPVersion().getMediaType() + "; charset=UTF-8");
      exchange.sendResponseHeaders(status, 0);
      OutputStream out = exchange.getResponseBody();
      try {
         // serialize() would expand the element through getReader(), which an XMLBeans reader fails.
         reply.serializeAndConsume(out);
      } catch (XMLStreamException e) {
         throw new IOException(e);
      }
      out.close();
   }

   /** Adds the patient (PRPA_IN201301UV02) or replaces the registered one (PRPA_IN201302UV02). */
   private OMElement register(OMElement message, boolean revise) throws XmlException, XMLStreamException {
      OMElement patient = require(message, PATIENT, "patient").cloneOMElement();
      List keys = keys(patient);
      if(keys.isEmpty()) {
         throw new IllegalArgumentException("The patient has no id (" + PATIENT + "/id)");
      }
      String error = null;
      OMElement registered = null;
      for(Iterator i = keys.iterator(); i.hasNext() && registered == null; ) {
         String key = (String)i.next();
         registered = (OMElement)this.patients.get(key);
         if(registered != null && !revise) {
            error = "A patient is already registered under id " + key;
         }
      }
      if(revise && registered == null) {
         error = "No patient is registered under id " + keys.get(0);
      }
      if(error == null) {
         this.patients.values().removeAll(Collections.singleton(registered));
         for(Iterator i = keys.iterator(); i.hasNext(); ) {
            this.patients.put(i.next(), patient);
         }
      }
      OMElement reply = element(null, "MCCI_IN000002UV01");
      OMElement acknowledgement = element(reply, "acknowledgement");
      element(acknowledgement, "typeCode").addAttribute("code", error == null ? "AA" : "AE", null);
      OMElement target = element(acknowledgement, "targetMessage");
      OMElement id = find(message, "id");
      if(id != null) {
         target.addChild(id.cloneOMElement());
      }
      if(error != null) {
         element(element(acknowledgement, "acknowledgementDetail"), "text").setText(error);
      }
      return FACTORY.createOMElement(new VAIdMStub$8(null, MCCIIN000002UV01Document.Factory.parse(reply.getXMLStreamReader())), reply.getQName());
   }

   /** PRPA_IN201305UV02: the patients whose name, and birth time and gender where given, match. */
   private OMElement findCandidates(OMElement message) throws XmlException, XMLStreamException {
      OMElement parameters = find(message, PARAMETERS);
      OMElement name = require(parameters, "livingSubjectName/value", "livingSubjectName value");
      OMElement birthTime = find(parameters, "livingSubjectBirthTime/value");
      OMElement gender = find(parameters, "livingSubjectAdministrativeGender/value");
      List matches = new ArrayList();
      for(Iterator i = new LinkedHashSet(this.patients.values()).iterator(); i.hasNext(); ) {
         OMElement patient = (OMElement)i.next();
         OMElement person = find(patient, "patientPerson");
         OMElement personName = find(person, "name");
         if(sameText(name, personName, "family") && sameText(name, personName, "given")
               && (birthTime == null || sameAttribute(birthTime, find(person, "birthTime"), "value"))
               && (gender == null || sameAttribute(gender, find(person, "administrativeGenderCode"), "code"))) {
            matches.add(patient);
         }
      }
      OMElement reply = queryReply("PRPA_IN201306UV02", matches);
      return FACTORY.createOMElement(new VAIdMStub$10(null, PRPAIN201306UV02Document.Factory.parse(reply.getXMLStreamReader())), reply.getQName());
   }

   /** PRPA_IN201309UV02: the patient that holds the id, with all of its ids. */
   private OMElement getIdentifiers(OMElement message) throws XmlException, XMLStreamException {
      OMElement id = require(find(message, PARAMETERS), "patientIdentifier/value", "patientIdentifier value");
      OMElement patient = (OMElement)this.patients.get(key(id));
      OMElement reply = queryReply("PRPA_IN201310UV02", patient == null ? Collections.EMPTY_LIST : Collections.singletonList(patient));
      return FACTORY.createOMElement(new VAIdMStub$6(null, PRPAIN201310UV02Document.Factory.parse(reply.getXMLStreamReader())), reply.getQName());
   }

   private static OMElement queryReply(String name, List patients) {
      OMElement reply = element(null, name);
      OMElement controlActProcess = element(reply, "controlActProcess");
      for(Iterator i = patients.iterator(); i.hasNext(); ) {
         element(element(element(controlActProcess, "subject"), "registrationEvent"), "subject1").addChild(((OMElement)i.next()).cloneOMElement());
      }
      OMElement queryAck = element(controlActProcess, "queryAck");
      element(queryAck, "queryResponseCode").addAttribute("code", patients.isEmpty() ? "NF" : "OK", null);
      element(queryAck, "resultTotalQuantity").addAttribute("value", String.valueOf(patients.size()), null);
      return reply;
   }

   private static OMElement element(OMElement parent, String name) {
      return FACTORY.createOMElement(name, FACTORY.createOMNamespace(V3, ""), parent);
   }

   /** The element at the path of urn:hl7-org:v3 names below the given one, or null. */
   private static OMElement find(OMElement element, String path) {
      String[] names = path.split("/");
      for(int i = 0; element != null && i < names.length; ++i) {
         element = element.getFirstChildWithName(new QName(V3, names[i]));
      }
      return element;
   }

   private static OMElement require(OMElement element, String path, String what) {
      OMElement found = find(element, path);
      if(found == null) {
         throw new IllegalArgumentException("The request has no " + what + " (" + path + ")");
      }
      return found;
   }

   private static String key(OMElement id) {
      return id.getAttributeValue(new QName("root")) + "^" + id.getAttributeValue(new QName("extension"));
   }

   private static List keys(OMElement patient) {
      List keys = new ArrayList();
      for(Iterator i = patient.getChildrenWithName(new QName(V3, "id")); i.hasNext(); ) {
         keys.add(key((OMElement)i.next()));
      }
      return keys;
   }

   /** A part of the asked name matches when it is not asked, or when the patient's is the same. */
   private static boolean sameText(OMElement asked, OMElement held, String part) {
      OMElement value = find(asked, part);
      OMElement other = find(held, part);
      return value == null || other != null && value.getText().trim().equalsIgnoreCase(other.getText().trim());
   }

   private static boolean sameAttribute(OMElement asked, OMElement held, String attribute) {
      return held != null && String.valueOf(held.getAttributeValue(new QName(attribute))).equals(asked.getAttributeValue(new QName(attribute)));
   }
}
