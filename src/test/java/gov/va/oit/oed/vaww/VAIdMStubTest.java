package gov.va.oit.oed.vaww;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each call of VAIdMStub against the stand-in service of stubs/, on a free port of 127.0.0.1. */
class VAIdMStubTest {
   private static final String V3 = "declare namespace v='urn:hl7-org:v3' ";
   /**
    * %1$s names the root element and %2$s is the message id extension, the first patient id and,
    * as 999-%2$s, the second; %3$s and %4$s are the given and family names. For example,
    * add("1001", "Jane", "Doe") gives a patient with extensions 1001 and 999-1001.
    */
   private static final String REGISTRATION = "<%1$s xmlns='urn:hl7-org:v3'><id root='1.2.3' extension='%2$s'/><controlActProcess><subject><registrationEvent><subject1><patient>"
         + "<id root='1.2.3.5' extension='%2$s'/><id root='2.16.840.1.113883.4.1' extension='999-%2$s'/>"
         + "<patientPerson><name><given>%3$s</given><family>%4$s</family></name></patientPerson></patient></subject1></registrationEvent></subject></controlActProcess></%1$s>";
   /**
    * The two plain %s take the operation name and the parameter list in turn, and %1$s reuses the
    * first to close the root element.
    */
   private static final String QUERY = "<%s xmlns='urn:hl7-org:v3'><controlActProcess><queryByParameter><parameterList>%s</parameterList></queryByParameter></controlActProcess></%1$s>";

   private VAIdMService service;
   private VAIdMStub stub;

   @BeforeEach
   void start() throws Exception {
      // Port 0 lets the system pick a free port; getPort returns the one actually bound, which the
      // endpoint below must use.
      service = new VAIdMService(0);
      stub = new VAIdMStub(null, "http://127.0.0.1:" + service.getPort() + "/");
   }

   @AfterEach
   void stop() throws Exception {
      stub.cleanup();
      service.stop();
   }

   @Test
   void addIsAcknowledged() throws Exception {
      MCCIIN000002UV01Document ack = add("1001", "Jane", "Doe");
      // AA is the code the service writes for an accepted registration, and the target message id
      // echoes the request's own id, 1001.
      assertEquals(List.of("AA"), values(ack, "//v:acknowledgement/v:typeCode/@code"));
      assertEquals(List.of("1001"), values(ack, "//v:targetMessage/v:id/@extension"));
   }

   @Test
   void reviseReplacesThePatient() throws Exception {
      add("1001", "Jane", "Doe");
      CompletableFuture<MCCIIN000002UV01Document> reply = new CompletableFuture<>();
      stub.startPRPA_IN201302UV02(PRPAIN201302UV02Document.Factory.parse(String.format(REGISTRATION, "PRPA_IN201302UV02", "1001", "Jane", "Smith")), new VAIdMCallbackHandler() {
         public void receiveResultPRPA_IN201302UV02(MCCIIN000002UV01Document result) {
            reply.complete(result);
         }
      });
      assertEquals(List.of("AA"), values(get(reply), "//v:acknowledgement/v:typeCode/@code"));
      // Revising replaced the element under both of the patient's ids. So the new family name
      // finds the patient, while the old one, Doe, finds nothing and is answered NF.
      assertEquals(List.of("Smith"), values(find("<family>Smith</family>"), "//v:patientPerson/v:name/v:family"));
      assertEquals(List.of("NF"), values(find("<family>Doe</family>"), "//v:queryResponseCode/@code"));
   }

   @Test
   void findReturnsTheMatchingPatientsOnly() throws Exception {
      add("1001", "Jane", "Doe");
      add("1002", "John", "Doe");
      add("1003", "Jane", "Doe");
      PRPAIN201306UV02Document reply = find("<given>Jane</given><family>Doe</family>");
      // John Doe (1002) fails the given-name test. Each match lists both its ids in the order the
      // patients were added, so two matches give four extensions and a total of 2.
      assertEquals(List.of("1001", "999-1001", "1003", "999-1003"), values(reply, "//v:patient/v:id/@extension"));
      assertEquals(List.of("OK"), values(reply, "//v:queryResponseCode/@code"));
      assertEquals(List.of("2"), values(reply, "//v:resultTotalQuantity/@value"));
   }

   @Test
   void getIdentifiersReturnsAllIdsOfThePatient() throws Exception {
      add("1001", "Jane", "Doe");
      add("1002", "John", "Doe");
      CompletableFuture<PRPAIN201310UV02Document> reply = new CompletableFuture<>();
      // The patient is looked up by its second id, yet the reply must carry both ids of 1002 and
      // none of 1001.
      String parameter = "<patientIdentifier><value root='2.16.840.1.113883.4.1' extension='999-1002'/></patientIdentifier>";
      stub.startPRPA_IN201309UV02(PRPAIN201309UV02Document.Factory.parse(String.format(QUERY, "PRPA_IN201309UV02", parameter)), new VAIdMCallbackHandler() {
         public void receiveResultPRPA_IN201309UV02(PRPAIN201310UV02Document result) {
            reply.complete(result);
         }
      });
      assertEquals(List.of("1002", "999-1002"), values(get(reply), "//v:patient/v:id/@extension"));
   }

   @Test
   void faultReachesReceiveError() throws Exception {
      CompletableFuture<Exception> error = new CompletableFuture<>();
      // An empty parameter list lacks the livingSubjectName value the service requires, so the
      // reply is a SOAP fault whose reason names that element.
      stub.startPRPA_IN201305UV02(PRPAIN201305UV02Document.Factory.parse(String.format(QUERY, "PRPA_IN201305UV02", "")), new VAIdMCallbackHandler() {
         public void receiveErrorPRPA_IN201305UV02(Exception e) {
            error.complete(e);
         }
      });
      Exception fault = get(error);
      assertTrue(fault instanceof AxisFault);
      assertTrue(fault.getMessage().contains("livingSubjectName"), fault.getMessage());
   }

   @Test
   void refusedConnectionReachesReceiveError() throws Exception {
      // Stopping the server first makes the connection fail. The failure must arrive through
      // receiveErrorPRPA_IN201301UV02 as an AxisFault rather than be thrown by the start method.
      service.stop();
      CompletableFuture<Exception> error = new CompletableFuture<>();
      stub.startPRPA_IN201301UV02(PRPAIN201301UV02Document.Factory.parse(String.format(REGISTRATION, "PRPA_IN201301UV02", "1001", "Jane", "Doe")), new VAIdMCallbackHandler() {
         public void receiveErrorPRPA_IN201301UV02(Exception e) {
            error.complete(e);
         }
      });
      assertTrue(get(error) instanceof AxisFault);
   }

   @Test
   void replyOfAnotherTypeIsAFault() throws Exception {
      assertThrows(AxisFault.class, () -> stub.fromOM(AXIOMUtil.stringToOM("<MCCI_IN000002UV01 xmlns='urn:hl7-org:v3'/>"), PRPAIN201310UV02Document.class, null));
   }

   private MCCIIN000002UV01Document add(String id, String given, String family) throws Exception {
      CompletableFuture<MCCIIN000002UV01Document> reply = new CompletableFuture<>();
      stub.startPRPA_IN201301UV02(PRPAIN201301UV02Document.Factory.parse(String.format(REGISTRATION, "PRPA_IN201301UV02", id, given, family)), new VAIdMCallbackHandler() {
         public void receiveResultPRPA_IN201301UV02(MCCIIN000002UV01Document result) {
            reply.complete(result);
         }
      });
      return get(reply);
   }

   private PRPAIN201306UV02Document find(String name) throws Exception {
      CompletableFuture<PRPAIN201306UV02Document> reply = new CompletableFuture<>();
      String parameter = "<livingSubjectName><value>" + name + "</value></livingSubjectName>";
      stub.startPRPA_IN201305UV02(PRPAIN201305UV02Document.Factory.parse(String.format(QUERY, "PRPA_IN201305UV02", parameter)), new VAIdMCallbackHandler() {
         public void receiveResultPRPA_IN201305UV02(PRPAIN201306UV02Document result) {
            reply.complete(result);
         }
      });
      return get(reply);
   }

   private static <T> T get(CompletableFuture<T> future) throws Exception {
      // The limit turns a callback that never fires into a TimeoutException and a failed test
      // rather than a hung run.
      return future.get(30, TimeUnit.SECONDS);
   }

   private static List<String> values(XmlObject document, String path) {
      List<String> values = new ArrayList<>();
      for (XmlObject value : document.selectPath(V3 + "$this" + path)) {
         // A cursor's text value is an attribute's value or an element's text, so a path may end
         // in either, as @code and v:family do.
         values.add(value.newCursor().getTextValue());
      }
      return values;
   }
}
