/*
 * Checks one XML file against one W3C XML schema and returns the problems as a list instead of
 * throwing. Errors and fatal errors reported during validation are collected. A failure to read or
 * parse the schema or the file ends up in the list as well.
 */
package de.dalredor.EVAClient.module.krebsregister.utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Prüft eine XML-Datei gegen ein XML-Schema (XSD).
 */
public class XMLValidation {

    private XMLValidation() {
    }

    /**
     * @return alle Fehler der Prüfung, leer wenn die Datei gültig ist. Eine fehlende oder
     *         unlesbare Datei wird ebenfalls als Fehler geliefert.
     */
    public static List<SAXParseException> validateXMLSchema(String xsdPath, String xmlPath) {
        // Must be effectively final, since the anonymous handler below captures it and appends to
        // it.
        List<SAXParseException> exceptions = new ArrayList<>();
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Validator validator = factory.newSchema(new File(xsdPath)).newValidator();
            validator.setErrorHandler(new ErrorHandler() {
                // Warnings are dropped; only errors and fatal errors count as validation failures.
                @Override
                public void warning(SAXParseException exception) {
                }

                @Override
                public void error(SAXParseException exception) {
                    exceptions.add(exception);
                }

                @Override
                public void fatalError(SAXParseException exception) {
                    exceptions.add(exception);
                }
            });
            validator.validate(new StreamSource(new File(xmlPath)));
        } catch (SAXParseException ex) {
            // A fatal error can reach the handler and then also be thrown by validate. This
            // identity check keeps it from appearing twice.
            if (!exceptions.contains(ex)) {
                exceptions.add(ex);
            }
        } catch (SAXException | IOException ex) {
            // Non-parse failures, such as a missing file, are wrapped with the XML path as system
            // ID. Line and column are set to -1 because no position is known.
            exceptions.add(new SAXParseException(ex.getMessage(), null, xmlPath, -1, -1, ex));
        }
        return exceptions;
    }
}
