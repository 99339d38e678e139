package de.dalredor.EVAClient.module.kim.admin.am;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Data class for comfort signatures. Contains all relevant information about a comfort signature like UUID, card and
 * remaining signature count. Provides several helper methods for instantiating and updating.
 */
public class ComfortSignature
{
	/**
	 * Gets all comfort signatures of type COMFORT with a card from EVA's database. The
	 * {@link ComfortSignature#getRemainingSignatures() remaining signatures} will not be set.
	 *
	 * @param evaClient
	 * @param evaConnector
	 * @param uci
	 * @param logger
	 * @return a list of comfort signatures or {@code null} if a {@code MumpsExecuteException} or a
	 *         {@code RemoteException} occured
	 */
	static public ArrayList<ComfortSignature> getAvailabeComfortSignatures(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger)
	{
        try
        {
            // Each global is expected to carry two indices, the signature uuid and a field name.
            // Globals with any other index count are skipped.
            List<Global> globals = evaConnector.getGlobals(uci, "TICOMSIG", 2, new String[] {}).getGlobals();

            // parse global results and create comfort signatures with all information
            HashMap<String, ComfortSignature> signatures = new HashMap<>();
            for (Global global : globals)
            {
                String[] indices = global.getIndizes();
                if (indices.length == 2)
                {
                    String uuid = indices[0];
                    String type = indices[1];
                    String value = global.getValue();

                    // One instance per uuid. Field values from separate globals accumulate on it.
                    if (!signatures.containsKey(indices[0]))
                        signatures.put(uuid, new ComfortSignature(evaClient, evaConnector, uci, logger, uuid));
                    ComfortSignature signature = signatures.get(uuid);

                    switch (type)
                    {
                    // The stored value is converted by TICURL1 and then split on "<<" with limit
                    // -1, so empty trailing fields keep their positions. Position 0 is the handle,
                    // 1 the type, 2 the holder, 3 the ctId and 8 the iccsn.
                    case "CARD": // special transformation needed
                    	value = evaConnector.executeCommand(uci,
                                "W $$UTF2E^TICURL1(\"" + MumpsHelper.escapeQuotationMarks(global.getValue()) + "\")");
                    	signature.setCardString(value);
                        String[] data = value.split("<<", -1);
                        Card card = new Card();
                        if (data.length >= 9)
                        	card.setIccsn(data[8]);
                        if (data.length >= 4)
                        {
	                        card.setHandle(data[0]);
	                        card.setType(data[1]);
	                        card.setHolder(data[2]);
	                        card.setCtId(data[3]);
                            // With fewer than 4 fields no card is set, so the final filter drops
                            // this signature.
                            signature.setCard(card);
                        }
                        else
                        	logger.severe("Unbekannte Datenstruktur: " + value);
                        break;

                    case "CLISYSTM":
                        signature.setClientSystem(value);
                        break;

                    case "EIO":
                        signature.setEio(value);
                        break;

                    case "H":
                        signature.setTimeStamp(value);
                        break;

                    case "MANDANT":
                        signature.setMandant(value);
                        break;

                    case "PW": // special transformation needed
                        // The stored password is decoded through PASSDEC before it is kept.
                        signature.setPassword(
                                evaConnector.executeCommand(uci, "W $$PASSDEC^UTIL1(\""
                                        + MumpsHelper.escapeQuotationMarks(value) + "\")"));
                        break;

                    case "SIG":
                        signature.setSignatureType(value);
                        break;

                    case "WPLACEID":
                        signature.setWorkplaceID(value);
                        break;

                    case "EKD":
                    	signature.setDocumentationAbbreviation(value.trim());
                        break;

                    default:
                        logger.fine("Weiteres Datenfeld zu " + uuid + " verfügbar: " + type + "=" + value);
                        break;
                    }
                }
            }

            // only comfort signatures with information filled into all relevant fields and of a proper signature type
            // are relevant; we return only those
            return signatures.values().stream().filter(signature -> signature.getMandant() != null
            		&& !signature.getMandant().isEmpty()
            		&& signature.getCard() != null && Objects.equals(signature.getSignatureType(), "COMFORT"))
            		.collect(Collectors.toCollection(ArrayList::new));
        }
        catch (MumpsExecuteException | RemoteException ex)
        {
        	logger.log(Level.SEVERE, "Komfortsignaturen in der Datenkbank konnten nicht ausgelesen werden" ,ex);
            // null signals a read failure, as distinct from an empty result list.
            return null;
        }
	}

	/**
	 * Requests the amount of remaining signatures per comfort signature and sets the number for the given
	 * {@link ComfortSignature comfort signatures}. Comfort signatures without a result are removed from the list.
	 *
	 * @param evaConnector
	 * @param uci
	 * @param logger
	 * @param comfortSignatures
	 * @return {@code true} if the request was successful otherwise {@code false}
	 */
	static public boolean requestRemainingSignatures(EVAConnector evaConnector, String uci, Logger logger, List<ComfortSignature> comfortSignatures)
	{
		// An empty list needs no request and counts as success.
		if (comfortSignatures.isEmpty())
			return true;

		// get list of UUID associated to comfort signatures
        ArrayList<String> comfortSignatureUUIDs = comfortSignatures.stream().map(ComfortSignature::getUuid)
                .collect(Collectors.toCollection(ArrayList::new));

        // convert into a MUMPS string of signatures separated by ";"
        String uuids = String.join(";",
                comfortSignatureUUIDs.stream().map(MumpsHelper::escapeQuotationMarks).collect(Collectors.toList()));

        try
        {
            // uuids are joined with ";", so for uuids a and b the argument is "a;b".
            String result = evaConnector.executeCommand(uci, "W $$requestRemainingSignatures2^TICOMSIG(\"" + uuids + "\")");
            logger.log(Level.FINE, "Abruf der Komfortsignaturen: " + result);
            // The result holds "uuid;count" pairs separated by "&". For example, "a;5&b;x" sets a
            // to 5 and ignores the pair for b.
            String[] dataPairs = result.split("&");

			// The list is modified in place, so callers sharing it should synchronize on it as
			// well.
			synchronized (comfortSignatures)
			{
				// assign remaining signature number to a comfort signature on the result set
				ArrayList<String> processedComfortSignatureUUIDs = new ArrayList<>(dataPairs.length);
				for (String dataPair : dataPairs)
				{
					String[] data = dataPair.split(";");
					// Only a known uuid with an all-digit count is accepted. Empty, negative or
					// malformed counts are ignored.
					if (data.length == 2 && comfortSignatureUUIDs.contains(data[0]) && data[1].matches("\\d+"))
					{
						// indexOf finds the first match, so list positions and
						// comfortSignatureUUIDs positions must match. Both come from the same
						// stream, in the same order.
						comfortSignatures.get(comfortSignatureUUIDs.indexOf(data[0]))
								.setRemainingSignatures(Integer.parseInt(data[1]));
						processedComfortSignatureUUIDs.add(data[0]);
					}
				}

				// calculate the diff of comfort signatures requested and those mapped to the result; remove them since
				// we don't have the remaining signatures on them anyway
				ArrayList<String> unprocessedComfortSignatureUUIDs = new ArrayList<>(comfortSignatureUUIDs);
				unprocessedComfortSignatureUUIDs.removeAll(processedComfortSignatureUUIDs);
				// Removal goes from the highest index down, so earlier indices stay valid. For
				// example, removing positions 3 then 1 works, while removing 1 first would shift
				// the element at 3 to position 2.
				Collections.reverse(unprocessedComfortSignatureUUIDs);
				unprocessedComfortSignatureUUIDs
						.forEach(uuid -> comfortSignatures.remove(comfortSignatureUUIDs.indexOf(uuid)));
			}
            logger.log(Level.FINE, "Verbleibende Komfortsignaturen ermittelt");

			return true;
        }
        catch (MumpsExecuteException | RemoteException ex)
        {
            logger.log(Level.WARNING, "Verbleibende Komfortsignaturen konnten nicht ermittelt werden", ex);
            return false;
        }
	}

	private String uuid = "";
	private String signatureType = "";
	private Card card;
	private String timeStamp = "";
	private String password = "";
	/**
	 * -1 marks a count that has not been requested yet. requestRemainingSignatures sets it.
	 */
	private int remainingSignatures = -1;
	private String eio = "";
	private String documentationAbbreviation = "";
	private String mandant = "";
	private String clientSystem = "";
	private String workplaceID = "";
	private String cardString;

    private EVAClientInterface evaClient;
    private EVAConnector evaConnector;
    private String uci;
    private Logger logger;

    /**
     * Instantiates a comfort signature with the given UUID.
     *
     * @param uuid
     */
    public ComfortSignature(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger, String uuid)
    {
        this.uuid = uuid;
    }

	/**
	 * Instantiates a comfort signature from a given card.
	 *
	 * @param card
	 * @param cardString
	 */
    public ComfortSignature(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger, Card card, String cardString)
    {
        this.card = card;
		this.cardString = cardString;
    }

    /**
     * Returns a completely empty instance which has to be filled manually.
     */
    public ComfortSignature(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger)
    {
    }

    /**
	 * @return the uuid
	 */
	public String getUuid()
	{
		return uuid;
	}

	/**
	 * @param uuid
	 *            the uuid to set
	 */
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * @return the signatureType
	 */
	public String getSignatureType()
	{
		return signatureType;
	}

	/**
	 * @param signatureType
	 *            the signatureType to set
	 */
	public void setSignatureType(String signatureType)
	{
		this.signatureType = signatureType;
	}

	/**
	 * @return the card
	 */
	public Card getCard()
	{
		return card;
	}

	/**
	 * @param card
	 *            the card to set
	 */
	public void setCard(Card card)
	{
		this.card = card;
	}

	/**
	 * @return the timeStamp
	 */
	public String getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * @param timeStamp
	 *            the timeStamp to set
	 */
	public void setTimeStamp(String timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	/**
	 * @return the remainingSignatures
	 */
	public int getRemainingSignatures()
	{
		return remainingSignatures;
	}

	public void setRemainingSignatures(int remainingSignatures)
	{
		this.remainingSignatures = remainingSignatures;
	}

	/**
	 * @return the eio
	 */
	public String getEio()
	{
		return eio;
	}

	/**
	 * @param eio
	 *            the eio to set
	 */
	public void setEio(String eio)
	{
		this.eio = eio;
	}

	/**
	 * @return the documentationAbbreviation
	 */
	public String getDocumentationAbbreviation()
	{
		return documentationAbbreviation;
	}

	/**
	 * @param documentationAbbreviation
	 *            the documentationAbbreviation to set
	 */
	public void setDocumentationAbbreviation(String documentationAbbreviation)
	{
		this.documentationAbbreviation = documentationAbbreviation;
	}

	/**
	 * @return the mandant
	 */
	public String getMandant()
	{
		return mandant;
	}

	/**
	 * @param mandant
	 *            the mandant to set
	 */
	public void setMandant(String mandant)
	{
		this.mandant = mandant;
	}

	/**
	 * @return the clientSystem
	 */
	public String getClientSystem()
	{
		return clientSystem;
	}

	/**
	 * @param clientSystem
	 *            the clientSystem to set
	 */
	public void setClientSystem(String clientSystem)
	{
		this.clientSystem = clientSystem;
	}

	/**
	 * @return the workplaceID
	 */
	public String getWorkplaceID()
	{
		return workplaceID;
	}

	/**
	 * @param workplaceID
	 *            the workplaceID to set
	 */
	public void setWorkplaceID(String workplaceID)
	{
		this.workplaceID = workplaceID;
	}
	
	/**
	 * @return the cardString
	 */
	public String getCardString()
	{
		return cardString;
	}

	/**
	 * @param cardstring the cardString to set
	 */
	public void setCardString(String cardstring)
	{
		this.cardString = cardstring;
	}

	/**
	 * Decrements the number of remaining signatures by one on this instance. This method has no side effects in
	 * respect to database consistency.
	 */
	public void decrementRemainingSignatures()
	{
		// There is no lower bound, so the count can drop below zero, and from the -1 default it
		// becomes -2.
		this.remainingSignatures--;
	}
	
	/**
	 * Decrement the number of remaining signatures about {@code amount} on this instance. This method has no side
	 * effects in respect to database consistency.
	 * 
	 * @param amount
	 */
	public void decrementRemainingSignatures(int amount)
	{
		// A negative amount increases the count.
		this.remainingSignatures -= amount;
	}
}
