package de.dalredor.EVAClient.module.kim.admin;
import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.Card;
import de.dalredor.EVAClient.module.kim.admin.am.CardRequest;
import de.dalredor.EVAClient.module.kim.admin.am.CardResponse;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import javax.swing.JDialog;
import javax.swing.SwingWorker;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Dialog for the manual administration of the KIM accounts.
 */
public class AccountOverviewDialog extends JDialog
{
  // list of all EIO accounts
  private static List<Integer> listEIO;

  // map: number of EIO account -> list of assigned mandant IDs
  private static Map<Integer, List<String>> mapMandantIdsOfEIO;

  /**
   * Replaced by each call of updateCardHandle. Keys run from 1 upwards.
   */
  private static Map<Integer, Card> mapAvailableSMCBs;





  /**
   * Liest die gespeicherte Seriennummer des Konnektors aus der Datenbank und gibt sie
als String zurück. Bei einem Fehler wird "ERROR" zurückgegeben.
   */
  public static String readKonnektorSerialNumber()
  {
    try
    {
      // $G writes an empty string when the node is not set, so a missing serial number comes back
      // as "" rather than as an error.
      return KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SN\"))");
    } catch (RemoteException | MumpsExecuteException ex)
    {
      KIM.logger.log(Level.SEVERE, null, ex);
      // Callers must tell this marker apart from a real serial number.
      return "ERROR";
    }
  }

  /**
   * Writes the serial number (and optionally the firmware version) of the connector to the database. The input String
can either contain only the serial number of the connector, or additionally the separator symbol<br>
"&&"<br>
and the firmware version of the connector.
   */
  public static String insertKonnektorSerialNumber(String konnektorVersion)
  {
    // split drops trailing empty strings. "SN1&&2.0" stores both values, "SN1&&" stores only SN1,
    // and parts after a second "&&" are ignored. The input must not be null, because the split
    // runs outside the try.
    String[] konnektorVersionSplit = konnektorVersion.split("&&");
    try
    {
      // The serial number is written first. If the firmware write then fails, the serial number
      // stays stored and ERROR is returned.
      KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KONNEKTOR\",\"SN\")=\"" + prepare(konnektorVersionSplit[0]) + "\"");
      if (konnektorVersionSplit.length > 1)
      {
        KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KONNEKTOR\",\"FirmwareVersion\")=\"" + prepare(konnektorVersionSplit[1]) + "\"");
        // Results carry a status and a message separated by "&&".
        return "SUCCESS&&Die Seriennummer des Konnektors " + konnektorVersionSplit[0] + " wurde gespeichert. Die Firmware-Version des Konnektors wurde gespeichert.";
      } else
      {
        return "SUCCESS&&Die Seriennummer des Konnektors " + konnektorVersionSplit[0] + " wurde gespeichert.";
      }
    } catch (RemoteException | MumpsExecuteException ex)
    {
      String message = "Fehler beim Eintragen der Seriennummer des Konnektors in die Datenbank: " + ex.getMessage();
      KIM.logger.log(Level.SEVERE, message, ex);
      return "ERROR&&" + message;
    }
  }

  /**
Inserts the account status passed in 'state' into the respective field (by index) in the
database.
   */
  public static String insertState(int index, String state)
  {
    try
    {
      // The index is placed unquoted as a numeric subscript. Only the state is passed through
      // prepare and put in quotes.
      KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"state\")=\"" + prepare(state) + "\"");
      return "SUCCESS";
    } catch (RemoteException | MumpsExecuteException ex)
    {
      String message = "Fehler beim Eintragen des Benutzerkonten-Status in die Datenbank: " + ex.getMessage();
      KIM.logger.log(Level.SEVERE, message, ex);
      return "ERROR&&" + message;
    }
  }

  /**
   * Deletes the contexts of the account with the given index in the database and, if requested,
the account itself.
   */
  public static String deleteContexts(int index, boolean deleteAccount)
  {
    try
    {
      // The flag is passed to the routine as 1 or 0.
      KIM.evaConnector.executeCommand(KIM.uci, "D deleteContexts^KIMAM(" + index + "," + (deleteAccount ? "1" : "0") + ")");
      return "SUCCESS";
    } catch (RemoteException | MumpsExecuteException ex)
    {
      String message = "Fehler beim Löschen des Benutzerkontos: " + ex.getMessage();
      KIM.logger.log(Level.SEVERE, message, ex);
      return "ERROR&&" + message;
    }
  }

  /**
Creates the table model for the account table with its column headers.
   */
  public static AccountTableModel createAccountTableModel()
  {
    // header for the columns of the table model
    String[] columnNames =
    {
      "KIM-Mailadresse", "Status", "Abwesenheit", "Kartenhaltername"
    };

    return new AccountTableModel(columnNames);
  }

  /**
   * Checks whether a password is feasible (high enough security) or not. Feasible passwords
have at least 8 characters, only contain letters, digits and the listed special characters,
and contain at least one digit, one lowercase letter, and one
uppercase letter.
   */
  public static boolean isAdmissiblePassword(char[] password)
  {
    // passwort has to be at least 8 chars long
    if (password.length < 8)
    {
      // Exactly 8 characters is enough.
      return false;
    }

    // list of signs and characters that are allowed in a password
    String validChars = "abcdefghijklmnopqrstuvwxyz" +
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "0123456789" +
            "$#-:!\"%&/()=?,{}[].~+*'_;<>|@";

    // to analyse the password
    boolean digitOccurs = false;
    boolean lowerCaseOccurs = false;
    boolean upperCaseOccurs = false;

    // check all signs characters of password
    for (char ch : password)
    {
      // if password contains a forbidden sign ...
      if (validChars.indexOf(ch) == -1)
      {
        // ... the password is not admissible
        return false;
      }

      // if there is a digit in password
      if (Character.isDigit(ch))
      {
        // Forbidden characters have already returned false, so these checks only ever see the
        // ASCII letters and digits from validChars. An umlaut or a space rejects the password.
        digitOccurs = true;
      }

      // if there is a lower case letter in password
      if (Character.isLowerCase(ch))
      {
        lowerCaseOccurs = true;
      }

      // if there is an upper case letter in password
      if (Character.isUpperCase(ch))
      {
        upperCaseOccurs = true;
      }
    }

    // Example: "Abcdefg1" is admissible, "abcdefg1" lacks an upper-case letter, and "Abc-defg"
    // lacks a digit.
    return digitOccurs && lowerCaseOccurs && upperCaseOccurs;
  }

  /**
Asks the database for account-related information (EIO accounts with their assigned mandant IDs)
and writes these information into the global variables listEIO and mapMandantIdsOfEIO.<br>
   */
  public String collectMandantenInformation()
  {
    // Both static collections are replaced before the query. If the query fails they stay empty.
    // If a number cannot be parsed they keep the accounts read up to that point, and ERROR is
    // returned.
    try
    {
      // create a list of all EIO accounts
      listEIO = new ArrayList<>();

      // in this map, all assigned mandant IDs will be saved for each EIO account
      mapMandantIdsOfEIO = new HashMap<>();

      // Ask the DB for a list of all EIO accounts with all their assigned mandants.
      // For each account, there is the number of the EIO account, two "&" as separator,
      // and a list of all mandants separated by "$&", each with an "^" before the mandant ID.
      // This string for the first EIO account is separated from the string of the second EIO account
      // by "$$".
      String mandantenAlleEIO = KIM.evaConnector.executeCommand(KIM.uci, "W $$getMandantenAlleEIO^KIMAM");

      // split the entire string at "$$"
      String[] mandantenEinEIO = mandantenAlleEIO.split("\\$\\$");
      // Example: "1&&^A$&^B$$2&&^C" yields listEIO [1, 2] and mapMandantIdsOfEIO {1=[A, B],
      // 2=[C]}. An empty answer yields one empty entry, which is skipped below, so both
      // collections stay empty.
      for (String str : mandantenEinEIO)
      {
        // for each EIO account
        // split the entire string of the EIO account at the separator "&&"
        String[] mandEIO = str.split("&&");
        // Entries without exactly one "&&" are skipped. split drops trailing empty strings, so an
        // account sent as "3&&" with no mandants gives one part and does not appear in listEIO at
        // all. A non-numeric account number throws NumberFormatException, which is caught below.
        if (mandEIO.length == 2)
        {
          // at mandEIO[0] is now the EIO account number, at mandEIO[1] the list of the
          // mandants of this EIO account
          int eio = Integer.parseInt(mandEIO[0]);

          // save the EIO account number in the list of all EIO accounts
          listEIO.add(Integer.valueOf(eio));

          // the list of all mandant IDs of this EIO account
          List<String> mandantIdsOfEIO = new ArrayList<>();

          // split the entire string at "$&"
          String[] mandanten = mandEIO[1].split("\\$&");
          for (String bm : mandanten)
          {
            // for each assigned mandant
            // The mandant ID can be found right behind the "^", the IDs of the individual mandants
            // are saved in the variable 'mandantIdsOfEIO'.
            String[] bsnrMandant = bm.split("\\^");
            // Only entries with exactly one "^" are taken, and the part after it is the ID. For
            // example "x^A" gives A, while "^A^B" is skipped.
            if (bsnrMandant.length == 2)
            {
              mandantIdsOfEIO.add(bsnrMandant[1]);
            }
          }

          // enter the list of all mandant IDs of this EIO account into the map 'mapMandantIdsOfEIO'
          mapMandantIdsOfEIO.put(Integer.valueOf(eio), mandantIdsOfEIO);
        }
      }

      return "SUCCESS";
    } catch (RemoteException | MumpsExecuteException | NumberFormatException ex)
    {
      String message = "Fehler bei der Abfrage der Mandanteninformationen: " + ex.getMessage();
      KIM.logger.log(Level.SEVERE, message, ex);
      return "ERROR&&" + message;
    }
  }

  /**
Asks the database for a list of all mandant IDs. Returns null on error.
   */
  public List<String> createListAllMandantIds()
  {
    // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries. An empty
    // answer yields a list holding one empty string, not an empty list.
    try
    {
      // Ask the DB for a string of all mandant IDs. This string has the form
      // mandantId1$&mandantId2$&mandantId3 ...
      String strAllMandantIds = KIM.evaConnector.executeCommand(KIM.uci, "W $$getAllMandantIds^KIMAM()");

      // create and return the list of all mandant IDs
      return Arrays.asList(strAllMandantIds.split("\\$&"));
    } catch (RemoteException | MumpsExecuteException ex)
    {
      KIM.logger.log(Level.SEVERE, "Fehler bei der Abfrage der Mandanten-Ids: " + ex.getMessage(), ex);
      // null marks a failed query, as opposed to any answer from the database.
      return null;
    }
  }

  /**
   * Looks up the SMC-B cards for the account's workplace and mandant, with no user or terminal
   * filter. For each card whose holder equals the account's user ID, it stores that card's handle
   * if it differs from the current one. Returns "OK" even when no card matches. Returns "" after a
   * dialog when no cards were found or the write failed.
   */
  public static String updateCardHandle(Account account)
  {
    String cardtype = "SMC-B";
    String userId = "";
    String ctId = "";

    mapAvailableSMCBs = createMapAvailableCards(account.getWorkplaceId(), cardtype, userId, ctId, account.getMandantId());
    // check if there are suitable cards
    if (mapAvailableSMCBs == null || mapAvailableSMCBs.keySet() == null || mapAvailableSMCBs.keySet().isEmpty())
    {
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", "Es wurden keine SMC-B-Karten gefunden.");
      return "";
    } else
    {
      try
      {
        for (int i : mapAvailableSMCBs.keySet())
        {
          String handle = mapAvailableSMCBs.get(i).getHandle();
          // If several cards match with different handles, each is written in turn, so the last
          // match in the map's iteration order is the one kept.
          if (account.getUserId().equals(mapAvailableSMCBs.get(i).getHolder()))
          {
            if (!account.getCardHandle().equals(handle))
            {
              account.setCardHandle(handle);
              // The account object is updated before the database write. If the write fails, the
              // object keeps the new handle while the database keeps the old one, and handles
              // written for earlier matches stay stored.
              KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + account.getIndex() + ",\"cardHandle\")=\"" + prepare(handle) + "\"");
            }
          }
        }
        return "OK";
      } catch (RemoteException | MumpsExecuteException ex)
      {
        KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", "Beim Schreiben des CardHandle in die Datenbank ist ein Fehler aufgetreten.");
        return "";
      }
    }
  }

  /**
   * Returns a map with all available cards of the given type, optionally restricted to the card
terminals in cardTerminalsToSearch (which can be null). The cards are requested from the
admin module of the KIM client.
   */
  public static Map<Integer, Card> createMapAvailableCards(CardRequest cardRequest,
                                                           String cardType,
                                                           String cardTerminalsToSearch)
  {
    // this map will be filled with all cards of the required type
    Map<Integer, Card> mapCards = new HashMap<>();

    // this SwingWorker gets the connector cards via the admin module of the KIM client
    SwingWorker swingWorker = new SwingWorker<CardResponse, Void>()
    {
      @Override
      protected CardResponse doInBackground() throws Exception
      {
        // amGetCards reports HTTP and JSON failures through the response code instead of throwing.
        return amGetCards(cardRequest);
      }

      @Override
      protected void done()
      {
        // Fired before the result is examined, so it is sent on every path, including the early
        // returns below.
        firePropertyChange("RESULT", null, null);

        try
        {
          CardResponse cardResponse = get();

          if (cardResponse == null)
          {
            // There is no response, this is an error
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                                              "KIM", "Abfrage der Karten", "Bei der Abfrage der verfügbaren Karten wurde keine Antwort erhalten.");
            return;
          } else if (cardResponse.getCode() != 0)
          {
            // A nonzero code arrives with an error text already prefixed by amGetCards.
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                                              "KIM", "Abfrage der Karten", cardResponse.getErrortext());
            return;
          }

          // Get the list of available cards from the response.
          Card[] availableCards = cardResponse.getCards();
          if (availableCards == null || availableCards.length == 0)
          {
            // No cards could be found: Show an error message.
            StringBuilder sb = new StringBuilder();

            String ip;
            String port;
            // Try to read the ip address and port of the admin module of the KIM client.
            try
            {
              ip = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"EVABOX\",\"IP\"))");
              port = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"am\",\"httpPort\"))");
            } catch (RemoteException | MumpsExecuteException ex)
            {
              ip = "unbekannte IP-Adresse";
              port = "unbekannter Port";
            }

            // inform the administrator
            sb.append("Es wurden keine Karten vom Typ ").
              append(cardType).
              append(" gefunden.<br>").
              append("Mögliche Ursachen:<br>").
              append("1. Das KIM-Clientmodul ist nicht erreichbar unter ").
              append(ip).append(":").append(port).append("<br>").
              append("2. Der Arbeitsplatz ").append(cardRequest.getWorkplaceId()).append(" oder Mandant ").
              append(cardRequest.getMandantId()).append(" hat keinen Zugriff auf Karten vom Typ ").
              append(cardType);

            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                                              "KIM", "Abfrage der Karten", "<html>" + sb.toString() + "</html>");
            return;
          }

          // Keys start at 1 and advance only when a card is added, so they stay consecutive in
          // both branches.
          int i = 1;
          // contains is a substring test on the whole string, so terminal "CT1" also matches when
          // only "CT10" is listed.
          if (cardTerminalsToSearch == null || cardTerminalsToSearch.isEmpty())
          {
            // thats it, just add the available cards
            for (Card card : availableCards)
            {
              if (cardType.equals(card.getType()))
              {
                mapCards.put(i, card);
                i++;
              }
            }
          } else
          {
            // We have the additional criterion that the card terminal's ID needs to be contained
            // in the string passed into this method.
            for (Card card : availableCards)
            {
              if (cardType.equals(card.getType()) && cardTerminalsToSearch.contains(card.getCtId()))
              {
                mapCards.put(i, card);
                i++;
              }
            }
          }
        } catch (InterruptedException | ExecutionException ex)
        {
          // Show a warning.
          String message = ex.getMessage();
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                                            "KIM", "Abfrage der Karten", message);
          KIM.logger.log(Level.SEVERE, message, ex);
        }
      }
    };

    // Show a ProgressDialog while waiting for the response.
    ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker,
                                                       KIM.evaClient.getMainFrame(), null, false, null, true,
                                                       "KIM", "Abfrage der Karten", "Die verfügbaren Karten werden abgefragt...");
    // mapCards is filled in done() on the event thread, so the caller sees the cards only if
    // showDialog returns after the worker has finished. On every error path the map is returned
    // empty, never null.
    progressDialog.showDialog();

    // Finally return the collected cards.
    return mapCards;
  }

  /**
   * Returns a map with all available cards of the given type. The cards are retrieved via the
database routine callGetCards^KIMUTIL.
   */
  public static Map<Integer, Card> createMapAvailableCards(String workplaceId,
                                                           String cardtype,
                                                           String userId,
                                                           String ctId,
                                                           String mandant)
  {
    // this map will be filled with all cards of the required type
    Map<Integer, Card> mapCards = new HashMap<>();

    // this SwingWorker gets the connector cards via the database
    SwingWorker swingWorker = new SwingWorker<String, Void>()
    {
      @Override
      protected String doInBackground() throws Exception
      {
        // Arguments go in the order workplace, card type, user, terminal, mandant, each passed
        // through prepare and placed in quotes.
        String cmd = "W $$callGetCards^KIMUTIL(\"" + prepare(workplaceId) + "\",\"" + prepare(cardtype) + "\",\"" + prepare(userId) + "\",\"" + prepare(ctId) + "\",\"" + prepare(mandant) + "\")";
        String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);

        return result;
      }

      @Override
      protected void done()
      {
        firePropertyChange("RESULT", null, null);

        try
        {
          String result = get();
          if (result == null)
          {
            // There is no response, this is an error
            String message = "Die " + cardtype + "-Karten konnten nicht abgerufen werden.";
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", message);
            KIM.logger.log(Level.SEVERE, message);
            return;
          } else if (!result.startsWith("0>>>>"))
          {
            String[] resultSplit = result.split(">>");
            String message;
            if (resultSplit.length > 1)
            {
              message = resultSplit[1];
            } else
            {
              message = resultSplit[0];
            }
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", message);
            KIM.logger.log(Level.SEVERE, message);
            return;
          }
          // Strips the five-character success prefix "0>>>>". The rest holds cards separated by
          // ">>", each with fields separated by "<<". Field 0 is the handle, 2 the holder, 3 the
          // terminal ID and 8 the iccsn, and absent fields become "". For example
          // "0>>>>H1<<a<<Praxis<<CT1>>H2" gives card 1 with handle H1, holder Praxis and terminal
          // CT1, and card 2 with handle H2 and the other fields empty.
          String cardsString = result.substring(5);
          String[] cardsSplit = cardsString.split(">>");
          if (cardsSplit.length == 0)
          {
            // Es wurden keine Karten gefunden.
            String message = "Es wurden keine " + cardtype + "-Karten gefunden.";
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Abfrage der Karten", message);
            return;
          }
          int i = 1;
          for (String cardString : cardsSplit)
          {
            String[] cardSplit = cardString.split("<<");
            String handle = cardSplit[0];
            String holder;
            if (cardSplit.length > 2)
            {
              holder = cardSplit[2];
            } else
            {
              holder = "";
            }
            String ctId;
            if (cardSplit.length > 3)
            {
              ctId = cardSplit[3];
            } else
            {
              ctId = "";
            }
            String iccsn;
            if (cardSplit.length > 8)
            {
              iccsn = cardSplit[8];
            } else
            {
              iccsn = "";
            }
            Card card = new Card();
            card.setCtId(ctId);
            card.setHandle(handle);
            card.setHolder(holder);
            // Slot and type are not read from the result. The type is the requested one and the
            // slot is always 0.
            card.setSlotId(0);
            card.setType(cardtype);
            card.setIccsn(iccsn);
            mapCards.put(i, card);
            i++;
          }
        } catch (InterruptedException | ExecutionException ex)
        {
          // get() fails before any card is added, so the map stays empty. Only a log entry is
          // written, with no dialog.
          KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
      }
    };

    // Show a ProgressDialog while waiting for the response.
    ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker,
                                                       KIM.evaClient.getMainFrame(), null, false, null, true,
                                                       "KIM", "Abfrage der Karten",
                                                       "Die verfügbaren " + cardtype + "-Karten werden abgefragt...");
    progressDialog.showDialog();

    // Finally return the collected cards.
    return mapCards;
  }

  /**
   * Asks the KIM client administration module for the available cards (via a POST request to its
"cards" resource). Errors are reported in the returned CardResponse by its code and error text.
   */
  public static CardResponse amGetCards(CardRequest cardRequest)
  {
    // read out the URL of the KIM Clientmoduls from the database
    String serviceUrl = getKimClientAdminmodulUrl();

    // create a cardResponse object
    CardResponse cardResponse = new CardResponse();

    // this String will contain the response as a string. If there is an error, this string will be
    // written to the error message.
    String responseString = "";

    // builder for the request URL
    HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder();

    // add cards path segment.
    httpUrlBuilder.addPathSegment("cards");
    MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
    // One Genson instance serializes the request and deserializes the response.
    Genson genson = new Genson();

    // Create a POST request with the card request serialized as JSON.
    Request request = new Request.Builder()
                              .url(httpUrlBuilder.build()).
                              header("Content-Type", "application/json; charset=UTF-8").
                              post(RequestBody.create(genson.serialize(cardRequest), mediaTypeApplicationJson))
                              .build();

    // Prepares the HTTP call via the client.
    Call call = getDummyHttpClient().newCall(request);

    // Executes the call.
    try (Response response = call.execute())
    {
      // Codes set in this method are 5 for no response, 4 for a body that deserializes to null, 3
      // for no body, and 2 for I/O or JSON errors. Code 0 and all other codes come from the
      // module, which labels code 1 as an internal error.
      if (response == null)
      {
        // There is no response, this is an error
        String message = "Fehler bei der Abfrage der Karten: Es wurde keine Antwort vom Administrationsmodul erhalten.";
        cardResponse.setCode(5);
        cardResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
        return cardResponse;
      }

      // Get the response body.
      ResponseBody responseBody = response.body();

      if (responseBody != null)
      {
        // Deserialize JSON to an object
        byte[] responseBytes = responseBody.byteString().toByteArray();
        // Decoded with the platform default charset. It serves only as raw text in error messages,
        // while Genson parses the bytes. It is assigned before deserializing so that a
        // JsonBindingException can include the body.
        responseString = new String(responseBytes);
        cardResponse = genson.deserialize(responseBytes, CardResponse.class);
        if (cardResponse == null)
        {
          cardResponse = new CardResponse();
          cardResponse.setCode(4);
          String message = "<html>Fehler bei der Abfrage der Karten: Die Antwort konnte nicht deserialisiert werden:<br>" + responseString + "</html>";
          cardResponse.setErrortext(message);
          KIM.logger.log(Level.SEVERE, message);
        } else if (cardResponse.getCode() == 1)
        {
          // The error text is replaced by a prefixed version, which is what
          // createMapAvailableCards shows.
          String message = "Fehler bei der Abfrage der Karten: Code 1 (interner Fehler im Clientmodul): " + cardResponse.getErrortext();
          cardResponse.setErrortext(message);
          KIM.logger.log(Level.SEVERE, message);
        } else if (cardResponse.getCode() != 0)
        {
          String message = "Fehler bei der Abfrage der Karten: Code " + cardResponse.getCode() + ": " + cardResponse.getErrortext();
          cardResponse.setErrortext(message);
          KIM.logger.log(Level.SEVERE, message);
        }
      } else
      {
        // no response body
        cardResponse.setCode(3);
        String message = "Fehler bei der Abfrage der Karten: Die Antwort konnte nicht verarbeitet werden.";
        cardResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      }
    } catch (IOException | JsonBindingException ex)
    {
      KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);

      cardResponse.setCode(2);
      // responseString is still "" when the failure happens before the body is read.
      String message = "<html>Fehler bei der Abfrage der Karten: " + ex.getMessage() + "<br>" + responseString + "</html>";
      cardResponse.setErrortext(message);
      KIM.logger.log(Level.SEVERE, message);
    }

    return cardResponse;
  }
}
