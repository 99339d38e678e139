/*
 * Reads a related person's name, contact data and gender, and links the person to each referenced
 * patient in the shared mapping. saveElement writes nothing and returns a new Result.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.List;

import org.dom4j.Node;

public class Bezugsperson extends XMLExtractor {

    private String gender;

    @Override
    protected Result extractXML() {
        extractName();
        extractContact();

        List<Node> patientReferences = node.selectNodes("./patient/reference[@value]");
        patientReferences.forEach(subNode -> {
            String patient = subNode.valueOf("@value");
            String[] splitted = patient.split("/");
            // A reference "Patient/abc" gives "abc", and a value without a slash is used whole.
            // With more slashes, only the second segment is used.
            patient = splitted.length == 1 ? splitted[0] : splitted[1];
            // The link is stored as a key path carrying an empty value.
            mapping.put("", new String[]{"Patient", patient, "Bezugsperson", id});
        });

        gender = valueOf("gender");

        mapping.put(gender, new String[]{"Bezugsperson", id, "gender"});

        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        return new Result();
    }
}
