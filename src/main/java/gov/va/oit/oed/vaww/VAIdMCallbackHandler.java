/*
 * Default receivers for VAIdMStub's start methods, with one result method and one error method per
 * operation, all with empty bodies. An outcome whose method a subclass leaves alone is dropped, so
 * a caller waiting on it keeps waiting.
 */
package gov.va.oit.oed.vaww;

/**
 * Receives the outcome of the stub's non-blocking calls. A caller extends it and overrides the
 * methods of the calls it makes; the others do nothing. The methods are named after the request,
 * not the reply.
 */
public abstract class VAIdMCallbackHandler {

   public void receiveResultPRPA_IN201309UV02(PRPAIN201310UV02Document result) {
   }

   public void receiveErrorPRPA_IN201309UV02(Exception e) {
   }

   public void receiveResultPRPA_IN201301UV02(MCCIIN000002UV01Document result) {
   }

   public void receiveErrorPRPA_IN201301UV02(Exception e) {
   }

   public void receiveResultPRPA_IN201305UV02(PRPAIN201306UV02Document result) {
   }

   public void receiveErrorPRPA_IN201305UV02(Exception e) {
   }

   public void receiveResultPRPA_IN201302UV02(MCCIIN000002UV01Document result) {
   }

   public void receiveErrorPRPA_IN201302UV02(Exception e) {
   }
}
