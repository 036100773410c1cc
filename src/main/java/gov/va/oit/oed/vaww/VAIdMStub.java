/*
 * Builds a private AxisService with four out-in operations and sends every call to the one
 * endpoint through a single ServiceClient. Each start method creates a new MessageContext, wraps
 * the request in a data source and pairs it with a callback bound to the handler. It passes all of
 * these to execute, which builds the SOAP envelope and starts the exchange without waiting. fromOM
 * and getEnvelopeNamespaces turn a reply body element back into the expected XMLBeans document.
 */
package gov.va.oit.oed.vaww;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.OutInAxisOperation;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Client of the HL7 v3 patient-identity service. Each start method sends one request and returns
 * at once; the reply, a fault or a transport error reaches the given VAIdMCallbackHandler. The
 * request and reply elements are in urn:hl7-org:v3 and are named like the operation.
 */
public class VAIdMStub extends Stub {
   private static final String NAMESPACE = "urn:hl7-org:v3";
   /**
    * Static, so it counts across every stub in the JVM. It is only touched in the synchronized
    * getUniqueSuffix, so stubs built on two threads still get distinct service names: VAIdM_0,
    * VAIdM_1 and so on.
    */
   private static int counter = 0;
   /**
    * The position ties an operation to its start method: 0 is PRPA_IN201309UV02, 1 is 201301, 2 is
    * 201305 and 3 is 201302, in the order the constructor lists them. Reordering that list sends
    * requests to the wrong operation.
    */
   protected AxisOperation[] _operations;
   // The faults that the service declares, keyed by the QName of the fault detail. It declares
   // none, so these stay empty and every fault reaches the handler as it came.
   HashMap faultExceptionNameMap = new HashMap();
   HashMap faultExceptionClassNameMap = new HashMap();
   HashMap faultMessageMap = new HashMap();

   public VAIdMStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
      this._service = new AxisService("VAIdM" + getUniqueSuffix());
      String[] names = new String[]{"PRPA_IN201309UV02", "PRPA_IN201301UV02", "PRPA_IN201305UV02", "PRPA_IN201302UV02"};
      this._operations = new AxisOperation[names.length];
      for(int i = 0; i < names.length; ++i) {
         this._operations[i] = new OutInAxisOperation(new QName(NAMESPACE, names[i]));
         this._service.addOperation(this._operations[i]);
      }
      this._serviceClient = new ServiceClient(configurationContext, this._service);
      this._serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
      // Each call's callback releases its own transport in onComplete. The ServiceClient would
      // otherwise release the previous call's too when the next one starts, reading the same
      // reply stream from a second thread while the callback may still read it.
      this._serviceClient.getOptions().setProperty(ServiceClient.AUTO_OPERATION_CLEANUP, Boolean.FALSE);
   }

   private static synchronized String getUniqueSuffix() {
      return "_" + counter++;
   }

   /** Gets the identifiers of a patient; the reply is a PRPAIN201310UV02Document. */
   public void startPRPA_IN201309UV02(PRPAIN201309UV02Document request, VAIdMCallbackHandler callback) throws RemoteException {
      // One context per call: execute puts this call's envelope into it and the callback receives
      // the same object, so sharing one context across calls would mix two exchanges.
      MessageContext messageContext = new MessageContext();
      try {
         // This returns once the send has started. An AxisFault raised while building or starting
         // the send leaves here as the declared RemoteException, which AxisFault extends, instead
         // of reaching the callback.
         this.execute(this._operations[0], new VAIdMStub$5(this, request), messageContext, new VAIdMStub$1(this, callback, messageContext));
      } catch (XMLStreamException e) {
         throw AxisFault.makeFault(e);
      }
   }

   /** Adds a patient; the reply is an acknowledgement, an MCCIIN000002UV01Document. */
   public void startPRPA_IN201301UV02(PRPAIN201301UV02Document request, VAIdMCallbackHandler callback) throws RemoteException {
      MessageContext messageContext = new MessageContext();
      try {
         this.execute(this._operations[1], new VAIdMStub$7(this, request), messageContext, new VAIdMStub$2(this, callback, messageContext));
      } catch (XMLStreamException e) {
         throw AxisFault.makeFault(e);
      }
   }

   /** Finds candidate patients; the reply is a PRPAIN201306UV02Document. */
   public void startPRPA_IN201305UV02(PRPAIN201305UV02Document request, VAIdMCallbackHandler callback) throws RemoteException {
      MessageContext messageContext = new MessageContext();
      try {
         this.execute(this._operations[2], new VAIdMStub$9(this, request), messageContext, new VAIdMStub$3(this, callback, messageContext));
      } catch (XMLStreamException e) {
         throw AxisFault.makeFault(e);
      }
   }

   /** Revises a patient; the reply is an acknowledgement, an MCCIIN000002UV01Document. */
   public void startPRPA_IN201302UV02(PRPAIN201302UV02Document request, VAIdMCallbackHandler callback) throws RemoteException {
      MessageContext messageContext = new MessageContext();
      try {
         this.execute(this._operations[3], new VAIdMStub$11(this, request), messageContext, new VAIdMStub$4(this, callback, messageContext));
      } catch (XMLStreamException e) {
         throw AxisFault.makeFault(e);
      }
   }

   /** Puts the request into the SOAP body as the operation's element and sends it without blocking. */
   private void execute(AxisOperation operation, OMDataSource request, MessageContext messageContext, AxisCallback callback) throws AxisFault {
      OperationClient operationClient = this._serviceClient.createClient(operation.getName());
      SOAPEnvelope envelope = createEnvelope(operationClient.getOptions());
      // The body child is backed by the data source and is named with the operation's QName.
      envelope.getBody().addChild(envelope.getOMFactory().createOMElement(request, operation.getName()));
      this._serviceClient.addHeadersToEnvelope(envelope);
      messageContext.setEnvelope(envelope);
      operationClient.addMessageContext(messageContext);
      // The callback has to be set before execute(false), which starts the exchange and returns
      // without waiting; the reply or error can only go to a callback already in place.
      operationClient.setCallback(callback);
      operationClient.execute(false);
   }

   /** Reads the element as the given document class; an element of another type is an AxisFault. */
   public Object fromOM(OMElement param, Class type, Map extraNamespaces) throws AxisFault {
      try {
         XmlOptions options = new XmlOptions();
         // With this set, prefixes declared only on the envelope, as getEnvelopeNamespaces
         // collects them, still resolve inside the element's content. A null map leaves the
         // options at their defaults.
         if(extraNamespaces != null) {
            options.setLoadAdditionalNamespaces(extraNamespaces);
         }
         // Reads the public static field type that each generated XMLBeans document class carries.
         // A class without that field raises NoSuchFieldException, which is turned into an
         // AxisFault below.
         SchemaType schemaType = (SchemaType)type.getField("type").get(null);
         // The reader is taken without caching, so this parse consumes the element's content and
         // the tree cannot give it again afterwards.
         return XmlBeans.getContextTypeLoader().parse(param.getXMLStreamReaderWithoutCaching(), schemaType, options);
      } catch (XmlException e) {
         throw AxisFault.makeFault(e);
      } catch (NoSuchFieldException e) {
         throw AxisFault.makeFault(e);
      } catch (IllegalAccessException e) {
         throw AxisFault.makeFault(e);
      }
   }

   /** The namespaces that the envelope declares, prefix to URI. */
   Map getEnvelopeNamespaces(SOAPEnvelope envelope) {
      Map namespaces = new HashMap();
      // Only declarations on the envelope element itself are gathered; if a prefix comes twice,
      // the URI put last wins.
      Iterator iterator = envelope.getAllDeclaredNamespaces();
      while(iterator.hasNext()) {
         OMNamespace namespace = (OMNamespace)iterator.next();
         namespaces.put(namespace.getPrefix(), namespace.getNamespaceURI());
      }
      return namespaces;
   }
}
