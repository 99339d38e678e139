/*
 * Signs the PDF letters carried by eArztbrief service beans and verifies signed documents through
 * one SecSigner instance. The constructor reads a properties file from the working directory's
 * seccommerce folder, or from the classpath if that file is absent. It then overrides display and
 * behaviour settings, sizes the dialog from the parent window and opens the signer. sign and
 * verify reuse that instance until close releases it. Signing builds at most one signature record
 * per qualifying bean, signs all records in one call, writes each signature back to the document's
 * path and returns the beans that could not be stored.
 */
package de.dalredor.EVAClient.kvconnect.secure;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.ServiceBean;
import de.dalredor.EVAClient.kvconnect.data.enums.Service;
import de.dalredor.EVAClient.kvconnect.data.misc.PluginUtilities;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import seccommerce.secsignersigg.SecSigner;
import seccommerce.secsignersigg.SecSignerConstants;
import seccommerce.secsignersigg.SecSignerException;
import seccommerce.secsignersigg.SecSignerVerifyResult;
import seccommerce.secsignersigg.SignatureRecord;

public class DocumentSigner {
    private SecSigner secSigner;
    /**
     * Passed as the modal flag to both the sign and the verify call.
     */
    private static final boolean modal = true;
    
    public void
    close(){
        // The guard skips the call when no signer was ever assigned.
        if (this.secSigner != null)
            this.secSigner.close();
    }

    public
    DocumentSigner(Window parent) throws IOException {
        File seccommercePath = new File(System.getProperty("user.dir") + "/seccommerce");
        File propertiesFile = new File(seccommercePath + "/secsigner.properties");
        Properties secsignconf = new Properties();
        InputStream is = null;
        try {
            // A properties file in the working directory takes precedence over the classpath
            // resource; if neither exists, is stays null and the later load call throws.
            if (propertiesFile.exists()) {
                is = new FileInputStream(propertiesFile);
            }
            else {
                is = ClassLoader.getSystemResourceAsStream("secsigner.properties");
            }

            // The width is the parent width minus 40, clamped to 800..1280; a 1000-pixel parent
            // gives 960, a 600-pixel parent still gives 800.
            int width = parent.getWidth() - 40;
            if (width > 1280)
                width = 1280;
            if (width < 800)
                width = 800;

            // The height is clamped the same way to 640..1024; a 900-pixel parent gives 860.
            int height = parent.getHeight() - 40;
            if (height > 1024)
                height = 1024;
            if (height < 640)
                height = 640;
            
            // Loading happens before the setProperty calls, so these overrides replace any
            // matching keys from the file.
            secsignconf.load(is);
            secsignconf.setProperty("log.maxlogtype", "10");
            secsignconf.setProperty("seccommerce.fileopen.maxsizemb", "20");
            secsignconf.setProperty("seccommerce.secsigner.smartcardautosearch", "on");
            secsignconf.setProperty("seccommerce.secsigner.width", String.valueOf(width));
            secsignconf.setProperty("seccommerce.secsigner.height", String.valueOf(height));
            secsignconf.setProperty("seccommerce.secsigner.parentalignment", "on");
            secsignconf.setProperty("seccommerce.secsigner.displayprofession", "on");            
            secsignconf.setProperty("seccommerce.secsigner.enforcepdfannotationdataediting", "on");
            // Points at the same seccommerce folder as the properties file, as an absolute path.
            secsignconf.setProperty("seccommerce.configdir", new File(System.getProperty("user.dir") + File.separatorChar + "seccommerce").getAbsolutePath());
        } finally {
            // Errors while closing are swallowed so they cannot hide an exception from the try
            // block.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
        }

        try {
            secSigner = new SecSigner(parent, secsignconf);
        } catch (SecSignerException e) {
            // The signer error is logged with its cause but rethrown carrying only its message.
            KVConnect.logger.log(Level.WARNING, e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }


    public List<ServiceBean>
    sign(List<ServiceBean> beansToSign) throws IOException{
        // A null list yields an empty list, so callers see no failures.
        if (beansToSign == null)
            return Collections.emptyList();

        // Keying by record lets each signed record be traced back to the bean it came from.
        Map<SignatureRecord, ServiceBean> recordMap = new HashMap<>(); 
        for (ServiceBean beanToSign : beansToSign){
            // Beans of other services, or with fewer than two documents, are skipped and never
            // reported as failed.
            if (beanToSign.getServiceType() != Service.eArztbrief){
                continue;
            }

            List<AbstractBean.Document> documents = beanToSign.getDocuments();
            if (documents.size() < 2){
                continue;
            }

            // the second document holds the eArztbrief itself
            AbstractBean.Document eArztbrief = documents.get(1);
            // Only a non-null second document whose name ends in .pdf, in any letter case, gets a
            // record.
            if ((eArztbrief != null) && eArztbrief.getFileName().toLowerCase().endsWith(".pdf")){
                // The base record holds the shared settings: PDF input, signer certificate
                // included and signature embedded into the PDF; copyValues transfers them to the
                // per-document record.
                SignatureRecord base = new SignatureRecord();
                base.setDocumentType(SecSignerConstants.SIGNDATATYPE_PDF);
                base.setSignatureFormatType(3);
                base.setIncludeSignersCertificate(true);
                base.setIncludeSignatureIntoPDF(true);
                base.setDescription("Arztbrief");
                SignatureRecord record = new SignatureRecord();
                record.copyValues(base);
                record.setDocument(eArztbrief.getData());
                record.setDocumentFileName(eArztbrief.getFileName());
                record.setDocumentUrl(eArztbrief.getPath());
                recordMap.put(record, beanToSign);
            }
        }
        List<ServiceBean> failedBeans = new ArrayList<ServiceBean>();
        if (!recordMap.isEmpty()){
            // The array order comes from the map's key set, not from the input list.
            SignatureRecord[] recordArray = recordMap.keySet().toArray(new SignatureRecord[recordMap.size()]);
            try{
                secSigner.sign(recordArray, null, null, null, null, modal);
                for (SignatureRecord r : recordArray){
                    ServiceBean rcBean = recordMap.get(r);
                    try{
                        // The returned signature replaces the file at the document's path; on
                        // failure the bean is added once, and the thrown exception is caught right
                        // below so the loop continues with the remaining records.
                        if (!PluginUtilities.replaceFileData(r.getDocumentUrl(), r.getSignature(), true)){
                            if (!failedBeans.contains(rcBean))
                                failedBeans.add(rcBean);
                            throw new IOException("Die signierte Datei " + r.getDocumentFileName()  +" konnte nicht gespeichert werden");
                        }
                    }
                    catch (IOException e){
                        KVConnect.logger.log(Level.WARNING, e.getLocalizedMessage(), e);
                    }
                }
            }
            catch (SecSignerException e){
                // Any status other than 602 propagates as an IOException wrapping the signer
                // error; with 602, every input bean is reported, including ones that had no
                // record.
                KVConnect.logger.log(Level.INFO, "SecSigner-Status: " + e.getStatus());
                // status 602 marks all beans as failed instead of aborting
                if (e.getStatus() == 602)
                    failedBeans.addAll(beansToSign);
                else
                    throw new IOException(e);
            }
        }
        // An empty result means every record was stored or nothing qualified for signing.
        return failedBeans;
    }

    public void
    verify(AbstractBean.Document document) throws IOException{
        if (document == null)
            throw new IOException("Dokument ist null");

        byte[] data = document.getData();
        if (data == null)
            throw new IOException("Dokument hat keine Daten");

        SignatureRecord record = new SignatureRecord();
        record.setDocument(data);
        record.setDocumentFileName(document.getFileName());
        // The same bytes serve as both document and signature.
        record.setSignature(data);
        // A preset HTML report page is attached to the record before verification.
        record.addVerificationReports("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><title>Pr&uuml;fbericht</title></head><body><font face=Arial,Helvetica,Verdana><h2>Pr&uuml;fbericht f&uuml;r elektronische Signatur/Zertifikatpr&uuml;fung</h2><h3>Gesamtergebnis</h3><table border=\"0\" rules=\"none\" cellpadding=\"1\" width=\"100%\"><tr><td bgcolor=\"#ffafaf\"><font face=Arial,Helvetica,Verdana>Kein Pr&uuml;fbericht vorhanden.</font></td></tr></table></font></body></html>");
        try{
            // The verify status is only logged; the method has no result beyond returning without
            // an exception.
            SecSignerVerifyResult secSignerVerifyResult = secSigner.verify(new SignatureRecord[] { record }, null, false, false, false, modal);
            int status = secSignerVerifyResult.getStatus();
            KVConnect.logger.log(Level.INFO, "SecSigner-Verify-Status: " + status);
        }
        catch (SecSignerException e){
            KVConnect.logger.log(Level.INFO, "SecSigner-Status: " + e.getStatus());
            // As in sign, status 602 is tolerated; any other status becomes an IOException.
            List<Integer> returnCodes = Arrays.asList(new Integer[] { 602 });
            if (!returnCodes.contains(e.getStatus()))
                throw new IOException(e);
        }
    }
}
