/*
 * Implements OMDataSource over a PRPAIN201306UV02Document, so Axiom writes the XMLBeans document
 * only when the message is actually serialized. Each serialize method saves the whole document to
 * the given target; getReader exposes the same document as a StAX event stream.
 */
package gov.va.oit.oed.vaww;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.impl.MTOMXMLStreamWriter;
import org.apache.xmlbeans.XmlOptions;

class VAIdMStub$10 implements OMDataSource {
   private final PRPAIN201306UV02Document param;
   private final VAIdMStub stub;

   VAIdMStub$10(VAIdMStub stub, PRPAIN201306UV02Document param) throws XMLStreamException {
      this.stub = stub;
      this.param = param;
   }

   public void serialize(OutputStream outputStream, OMOutputFormat omOutputFormat) throws XMLStreamException {
      try {
         XmlOptions xmlOptions = new XmlOptions();
         // An XML declaration is allowed only at the very start of a document, and this content is
         // written inside an enclosing one, so it is left out.
         xmlOptions.setSaveNoXmlDecl();
         this.param.save(outputStream, xmlOptions);
      } catch (IOException e) {
         // The serialize methods of the interface declare only XMLStreamException, so the I/O
         // failure is wrapped, with the cause kept.
         throw new XMLStreamException("Problem with saving document", e);
      }
   }

   public void serialize(Writer writer, OMOutputFormat omOutputFormat) throws XMLStreamException {
      try {
         XmlOptions xmlOptions = new XmlOptions();
         xmlOptions.setSaveNoXmlDecl();
         this.param.save(writer, xmlOptions);
      } catch (IOException e) {
         throw new XMLStreamException("Problem with saving document", e);
      }
   }

   public void serialize(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
      // The writer must be an MTOMXMLStreamWriter, or this cast throws ClassCastException, because
      // the document is saved as raw bytes to the writer's underlying stream.
      MTOMXMLStreamWriter mtomWriter = (MTOMXMLStreamWriter)xmlStreamWriter;

      try {
         XmlOptions xmlOptions = new XmlOptions();
         xmlOptions.setSaveNoXmlDecl();
         this.param.save(mtomWriter.getOutputStream(), xmlOptions);
         // Flushes so the bytes saved around the writer reach its stream before the writer goes
         // on.
         mtomWriter.getOutputStream().flush();
      } catch (IOException e) {
         throw new XMLStreamException("Problem with saving document", e);
      }
   }

   public XMLStreamReader getReader() throws XMLStreamException {
      return this.param.newXMLStreamReader();
   }
}
