/*
 * Finds eArztbrief service beans that have no signed PDF, and reads the signing date or a
 * signature validator from a PDF's signature fields using ICEpdf. checkForUnsigned calls
 * getSignedTimestamp for each attached document, and a bean counts as signed once any document
 * yields a timestamp above zero. Both PDF helpers load the document bytes into an ICEpdf Document,
 * walk the interactive form's signature fields and dispose the Document in their finally block.
 * I/O, security and interrupt failures are logged and reported as 0 or null, not thrown.
 */
package de.dalredor.EVAClient.kvconnect.secure;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.ServiceBean;
import de.dalredor.EVAClient.kvconnect.data.enums.Service;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.acroform.InteractiveForm;
import org.icepdf.core.pobjects.acroform.SignatureDictionary;
import org.icepdf.core.pobjects.acroform.signature.SignatureValidator;
import org.icepdf.core.pobjects.acroform.signature.exceptions.SignatureIntegrityException;
import org.icepdf.core.pobjects.annotations.SignatureWidgetAnnotation;

public class SignUtilities
{
    public static List<ServiceBean>
    checkForUnsigned(List<ServiceBean> beans)
    {
        // A null list gives an empty result instead of an exception.
        if (beans == null)
        {
            return Collections.emptyList();
        }
        List<ServiceBean> unsignedBeans = new ArrayList<>();
        for (ServiceBean bean : beans){
            // Only eArztbrief beans are checked, so beans of other service types never appear in
            // the result, signed or not.
            if (bean.getServiceType().equals(Service.eArztbrief)){
                boolean signed = false;
                // One document with a positive timestamp is enough to mark the bean signed; a bean
                // with no documents stays unsigned and is returned.
                for (AbstractBean.Document document : bean.getDocuments())
                    if (getSignedTimestamp(document) > 0){
                        signed = true;
                        break;
                    }
                if (! signed)
                    unsignedBeans.add(bean);
            }
        }
        return unsignedBeans;
    }

    public static long
    getSignedTimestamp(AbstractBean.Document document){
        // The extension test ignores case, so "Brief.PDF" is parsed too; any other file name gives
        // 0 without reading the data.
        if ((document != null) && document.getFileName().toLowerCase().endsWith(".pdf")){
            Document pdfDocument = null;
            try{
                byte[] data = document.getData();
                if (data == null)
                    return 0;
                pdfDocument = new Document();
                pdfDocument.setByteArray(data, 0, data.length, null);
                InteractiveForm interactiveForm = pdfDocument.getCatalog().getInteractiveForm();
                if (interactiveForm == null)
                    return 0;
                ArrayList<SignatureWidgetAnnotation> signatureFields = interactiveForm.getSignatureFields();
                if (signatureFields == null)
                    return 0;
                interactiveForm.isSignaturesCoverDocumentLength();
                // Fields are tried in order, and the first date that parses is returned; fields
                // with an empty or unreadable date are skipped.
                for (SignatureWidgetAnnotation signatureWidgetAnnotation : signatureFields){
                    signatureWidgetAnnotation.init();
                    SignatureDictionary signatureDictionary = signatureWidgetAnnotation.getSignatureDictionary();
                    String dateStr = signatureDictionary.getDate();
                    if (! dateStr.isEmpty()){
                        // PDF date: strip the "D:" prefix and the apostrophes of the zone offset
                        String pdfDate = dateStr.substring(2).replace("'", "");
                        try {
                            // After stripping, a value of the form YYYYMMDDHHmmSS+HHmm matches
                            // this pattern, whose XX part reads the +HHmm offset or a Z.
                            return new SimpleDateFormat("yyyyMMddHHmmssXX").parse(pdfDate).getTime();
                        } catch (ParseException e){
                            try {
                                // Without a usable offset, the fourteen digits are read in the
                                // JVM's default time zone.
                                return new SimpleDateFormat("yyyyMMddHHmmss").parse(pdfDate).getTime();
                            } catch (ParseException e2){
                                // After the warning, the loop goes on to the next signature field.
                                KVConnect.logger.log(Level.WARNING, "Das Datum der Signatur der PDF-Datei " + document.getFileName() + " konnte nicht gelesen werden", e2);
                            }
                        }
                    }
                }
            } catch (IOException e){
                KVConnect.logger.log(Level.WARNING, "Der Zeitstempel der Signatur der PDF-Datei " + document.getFileName() + " konnte nicht ermittelt werden", e);
            } catch (PDFSecurityException | InterruptedException e){
                KVConnect.logger.log(Level.WARNING, "Der Zeitstempel der Signatur der PDF-Datei " + document.getFileName() + " konnte nicht ermittelt werden", e);
            } finally {
                if (pdfDocument != null)
                    pdfDocument.dispose();
            }
        }
        // 0 stands for every outcome without a readable date: not a PDF, no data, no form, no
        // fields or a failure.
        return 0;
    }
    
    public static SignatureValidator
    getSignaturValidator(AbstractBean.Document document){
        // The same checks as getSignedTimestamp apply, but each early exit gives null.
        if ((document != null) && document.getFileName().toLowerCase().endsWith(".pdf")){
            Document pdfDocument = null;
            try{
                byte[] data = document.getData();
                if (data == null)
                    return null;
                pdfDocument = new Document();
                pdfDocument.setByteArray(data, 0, data.length, null);
                InteractiveForm interactiveForm = pdfDocument.getCatalog().getInteractiveForm();
                if (interactiveForm == null)
                    return null;
                ArrayList<SignatureWidgetAnnotation> signatureFields = interactiveForm.getSignatureFields();
                if (signatureFields == null)
                    return null;
                interactiveForm.isSignaturesCoverDocumentLength();
                // only the first signature field is validated
                for (SignatureWidgetAnnotation signatureWidgetAnnotation : signatureFields){
                    signatureWidgetAnnotation.init();
                    SignatureValidator signatureValidator = signatureWidgetAnnotation.getSignatureValidator();
                    // Validation runs before the finally block disposes the Document, so the
                    // returned validator already carries its outcome.
                    signatureValidator.validate();
                    return signatureValidator;
                }
            } catch (IOException e){
                KVConnect.logger.log(Level.WARNING, "Die Signatur der PDF-Datei " + document.getFileName() + " konnte nicht gepr\u00fcft werden", e);
            } catch (PDFSecurityException | InterruptedException e){
                KVConnect.logger.log(Level.WARNING, "Die Signatur der PDF-Datei " + document.getFileName() + " konnte nicht gepr\u00fcft werden", e);
            } catch (SignatureIntegrityException e) {
                KVConnect.logger.log(Level.WARNING, "Die Signatur der PDF-Datei " + document.getFileName() + " konnte nicht gepr\u00fcft werden", e);
            } finally {
                if (pdfDocument != null)
                    pdfDocument.dispose();
            }
        }
        // An empty list of signature fields also ends here with null.
        return null;
    }
}
