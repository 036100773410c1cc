/*
 * Sends the request files one at a time through VAIdMStub's non-blocking start methods. Each file
 * gets a fresh handler whose receive methods store the reply document or the exception and open a
 * one-shot latch, which main waits on before printing. A new handler is needed for every request
 * because a CountDownLatch of one cannot be reset.
 */
package gov.va.oit.oed.vaww;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Example: sends each request file, one after the other, through the VAIdMStub start method that
 * matches its root element, and prints the reply XML or the error.
 * Arguments: the service endpoint, then the request files.
 */
public class VAIdMExample extends VAIdMCallbackHandler {
   private final CountDownLatch done = new CountDownLatch(1);
   private Object outcome;

   public static void main(String[] args) throws Exception {
      VAIdMStub stub = new VAIdMStub(null, args[0]);
      for(int i = 1; i < args.length; ++i) {
         // The document types are looked up in the type system that the build generated.
         XmlObject request = PRPAIN201309UV02Document.type.getTypeSystem().parse(new File(args[i]), null, null);
         VAIdMExample handler = new VAIdMExample();
         // Parsing without a type gives an instance of the generated document class for the file's
         // root element, so this chain picks the operation; any other root falls through to the
         // else.
         if(request instanceof PRPAIN201309UV02Document) {
            stub.startPRPA_IN201309UV02((PRPAIN201309UV02Document)request, handler);
         } else if(request instanceof PRPAIN201301UV02Document) {
            stub.startPRPA_IN201301UV02((PRPAIN201301UV02Document)request, handler);
         } else if(request instanceof PRPAIN201305UV02Document) {
            stub.startPRPA_IN201305UV02((PRPAIN201305UV02Document)request, handler);
         } else if(request instanceof PRPAIN201302UV02Document) {
            stub.startPRPA_IN201302UV02((PRPAIN201302UV02Document)request, handler);
         } else {
            System.out.println(args[i] + ": not a request of the service");
            // Skipping the await matters here: no call was started, so nothing would count the
            // latch down and main would hang.
            continue;
         }
         handler.done.await();
         Object outcome = handler.outcome;
         System.out.println(args[i] + ":");
         // A null result fails the instanceof test and prints as error: null.
         System.out.println(outcome instanceof XmlObject ? ((XmlObject)outcome).xmlText(new XmlOptions().setSavePrettyPrint()) : "error: " + outcome);
      }
      stub.cleanup();
   }

   /**
    * All eight receive methods end here. The outcome is stored before countDown, and the latch
    * makes that write visible to main once await returns.
    */
   private void receive(Object outcome) {
      this.outcome = outcome;
      this.done.countDown();
   }

   public void receiveResultPRPA_IN201309UV02(PRPAIN201310UV02Document result) {
      this.receive(result);
   }

   public void receiveErrorPRPA_IN201309UV02(Exception e) {
      this.receive(e);
   }

   public void receiveResultPRPA_IN201301UV02(MCCIIN000002UV01Document result) {
      this.receive(result);
   }

   public void receiveErrorPRPA_IN201301UV02(Exception e) {
      this.receive(e);
   }

   public void receiveResultPRPA_IN201305UV02(PRPAIN201306UV02Document result) {
      this.receive(result);
   }

   public void receiveErrorPRPA_IN201305UV02(Exception e) {
      this.receive(e);
   }

   public void receiveResultPRPA_IN201302UV02(MCCIIN000002UV01Document result) {
      this.receive(result);
   }

   public void receiveErrorPRPA_IN201302UV02(Exception e) {
      this.receive(e);
   }
}
