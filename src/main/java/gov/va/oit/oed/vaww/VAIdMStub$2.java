/*
 * Turns the asynchronous outcome of one PRPA_IN201301UV02 call into calls on a
 * VAIdMCallbackHandler. Replies arrive at onMessage and are parsed through the stub into an
 * MCCIIN000002UV01Document. SOAP faults arrive at onFault, which converts them and passes them to
 * onError. onError maps a fault detail to a typed exception using the stub's
 * faultExceptionNameMap, faultExceptionClassNameMap and faultMessageMap, all keyed by the detail's
 * QName. onComplete cleans up the transport of the request context captured at construction.
 */
package gov.va.oit.oed.vaww;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.Utils;

class VAIdMStub$2 implements AxisCallback {
   private final VAIdMCallbackHandler callback;
   /**
    * The request context from the send, used only for transport cleanup in onComplete; reply data
    * comes from the context passed to onMessage.
    */
   private final MessageContext messageContext;
   private final VAIdMStub stub;

   VAIdMStub$2(VAIdMStub stub, VAIdMCallbackHandler callback, MessageContext messageContext) {
      this.stub = stub;
      this.callback = callback;
      this.messageContext = messageContext;
   }

   public void onMessage(MessageContext resultContext) {
      try {
         SOAPEnvelope resultEnv = resultContext.getEnvelope();
         // Parses the body's first child with the envelope's namespaces as the stub gathers them.
         Object object = this.stub.fromOM(resultEnv.getBody().getFirstElement(), MCCIIN000002UV01Document.class, this.stub.getEnvelopeNamespaces(resultEnv));
         this.callback.receiveResultPRPA_IN201301UV02((MCCIIN000002UV01Document)object);
      } catch (AxisFault e) {
         // If parsing fails, the handler gets the AxisFault through its error method instead of a
         // result.
         this.callback.receiveErrorPRPA_IN201301UV02(e);
      }

   }

   public void onError(Exception error) {
      // A non-AxisFault error carries no detail element, so it is handed on as is.
      if(error instanceof AxisFault) {
         AxisFault fault = (AxisFault)error;
         OMElement faultElt = fault.getDetail();
         if(faultElt != null) {
            // A detail whose QName is not in faultExceptionNameMap, or a fault with no detail at
            // all, reaches the handler as the plain fault.
            if(this.stub.faultExceptionNameMap.containsKey(faultElt.getQName())) {
               try {
                  String className = (String)this.stub.faultExceptionClassNameMap.get(faultElt.getQName());
                  Class exceptionClass = Class.forName(className);
                  // Reflection builds the typed exception. It loads the class named in
                  // faultExceptionClassNameMap, instantiates it with no arguments, parses the
                  // detail into the class named in faultMessageMap, and sets that object through
                  // setFaultMessage.
                  Exception ex = (Exception)exceptionClass.newInstance();
                  className = (String)this.stub.faultMessageMap.get(faultElt.getQName());
                  Class messageClass = Class.forName(className);
                  Object messageObject = this.stub.fromOM(faultElt, messageClass, null);
                  Method method = exceptionClass.getMethod("setFaultMessage", new Class[]{messageClass});
                  method.invoke(ex, new Object[]{messageObject});
                  // The handler receives a RemoteException whose cause is the typed exception,
                  // with its message copied over.
                  this.callback.receiveErrorPRPA_IN201301UV02(new RemoteException(ex.getMessage(), ex));
               } catch (ClassCastException e) {
                  this.callback.receiveErrorPRPA_IN201301UV02(fault);
               } catch (ClassNotFoundException e) {
                  this.callback.receiveErrorPRPA_IN201301UV02(fault);
               } catch (NoSuchMethodException e) {
                  this.callback.receiveErrorPRPA_IN201301UV02(fault);
               } catch (InvocationTargetException e) {
                  this.callback.receiveErrorPRPA_IN201301UV02(fault);
               } catch (IllegalAccessException e) {
                  this.callback.receiveErrorPRPA_IN201301UV02(fault);
               } catch (InstantiationException e) {
                  this.callback.receiveErrorPRPA_IN201301UV02(fault);
               } catch (AxisFault e) {
                  this.callback.receiveErrorPRPA_IN201301UV02(fault);
               }
            } else {
               this.callback.receiveErrorPRPA_IN201301UV02(fault);
            }
         } else {
            this.callback.receiveErrorPRPA_IN201301UV02(fault);
         }
      } else {
         this.callback.receiveErrorPRPA_IN201301UV02(error);
      }

   }

   public void onFault(MessageContext faultContext) {
      // Builds an AxisFault from the inbound fault context and reuses onError, so fault and error
      // paths map details identically.
      AxisFault fault = Utils.getInboundFaultFromMessageContext(faultContext);
      this.onError(fault);
   }

   public void onComplete() {
      try {
         // Cleanup acts on the request context. If it fails, an error callback follows, possibly
         // after a result was already delivered.
         this.messageContext.getTransportOut().getSender().cleanup(this.messageContext);
      } catch (AxisFault axisFault) {
         this.callback.receiveErrorPRPA_IN201301UV02(axisFault);
      }

   }
}
