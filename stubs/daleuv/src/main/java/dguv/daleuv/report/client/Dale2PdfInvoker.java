// Stand-in for the DGUV DALE-UV renderer: a plain stand-in that writes <name>.pdf
// (_GKV.pdf, _WBA.pdf) into the target folder, listing every field of the report XML.
package dguv.daleuv.report.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NamedNodeMap;

public class Dale2PdfInvoker {

    public void createPdf(String xmlPath, String targetDir) throws IOException {
        render(xmlPath, targetDir, "", "DALE-UV-Bericht");
    }

    public void createPdfGkv(String xmlPath, String targetDir) throws IOException {
        render(xmlPath, targetDir, "_GKV", "DALE-UV-Bericht (Ausfertigung GKV)");
    }

    public void createPdfWba(String xmlPath, String targetDir) throws IOException {
        render(xmlPath, targetDir, "_WBA", "DALE-UV-Bericht (Ausfertigung WBA)");
    }

    private void render(String xmlPath, String targetDir, String suffix, String title) throws IOException {
        File xml = new File(xmlPath);
        List<String> lines = new ArrayList<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            collect(dbf.newDocumentBuilder().parse(xml).getDocumentElement(), "", lines);
        } catch (Exception e) {
            throw new IOException("Die DALE-UV-Datei " + xml + " ist kein lesbares XML: " + e.getMessage(), e);
        }
        File pdf = new File(targetDir, xml.getName().replace(".xml", suffix + ".pdf"));
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        try (PDDocument doc = new PDDocument()) {
            PDPageContentStream cs = null;
            float y = 0;
            lines.add(0, "Datei: " + xml.getName());
            for (int i = 0; i < lines.size(); i++) {
                // long values go on as indented follow-up lines
                if (lines.get(i).length() > 110) {
                    lines.add(i + 1, "    " + lines.get(i).substring(110));
                    lines.set(i, lines.get(i).substring(0, 110));
                }
            }
            for (int i = 0; i <= lines.size(); i++) {
                if (cs == null || y < 50) {
                    if (cs != null) {
                        cs.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    y = page.getMediaBox().getHeight() - 50;
                    cs.beginText();
                    cs.setFont(bold, 13);
                    cs.newLineAtOffset(50, y);
                    cs.showText(title);
                    cs.endText();
                    y -= 24;
                }
                if (i == lines.size()) {
                    break;
                }
                cs.beginText();
                cs.setFont(font, 9);
                cs.newLineAtOffset(50, y);
                cs.showText(winAnsi(lines.get(i)));
                cs.endText();
                y -= 12;
            }
            cs.close();
            doc.save(pdf);
        }
    }

    /** One line per element text and attribute, named by its path, e.g. "unh/unh_2: X:22". */
    private static void collect(Element element, String parent, List<String> lines) {
        String path = parent.isEmpty() ? element.getTagName() : parent + "/" + element.getTagName();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            lines.add(path + "/@" + attributes.item(i).getNodeName() + ": " + attributes.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element childElement) {
                collect(childElement, path, lines);
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        if (!text.toString().isBlank()) {
            lines.add(path + ": " + text.toString().trim().replaceAll("\\s+", " "));
        }
    }

    /** Keeps what the standard font can show. */
    private static String winAnsi(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append((c >= 0x20 && c < 0x7f) || (c >= 0xa0 && c <= 0xff) ? c : '?');
        }
        return b.toString();
    }
}
