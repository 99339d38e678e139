/*
 * Models the author metadata of a document: an optional person plus maps of institutions, roles,
 * specialties and telecommunication entries, each nested class rendering itself as a
 * caret-separated component string. toXML wraps those strings, XML-escaped, into an ebXML
 * rim:Classification, writing a slot only for parts that are present. toString joins person,
 * institutions, roles and specialties into a tagged text, and equals and hashCode both work
 * through that text, so two distinct Author objects with the same rendered parts are equal.
 * Objects keep raw text; escaping happens only when toXML writes it.
 */
package de.dalredor.EVAClient.module.epa2.object.epadocument;

import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;

import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

/**
 * This class is a representation of the author metadata XML Classification
 *
 * All "strings" are stored unescaped
 */
public class Author {

  /**
   * Not read by toString, toXML, equals or hashCode.
   */
  private String dokukuerzel;
  private AuthorPerson authorPerson;
  /**
   * The constructors key each institution by its id, so adding one whose id is already present
   * replaces the earlier entry and that id is rendered only once.
   */
  private HashMap<String, AuthorInstitution> authorInstitutions = new HashMap<>();
  /**
   * Keys of this map and the two below are chosen by callers through the getters; only the values
   * are rendered.
   */
  private HashMap<String, AuthorRole> authorRoles = new HashMap<>();
  private HashMap<String, AuthorSpecialty> authorSpecialities = new HashMap<>();
  private HashMap<String, AuthorTelecommunication> authorTelecommunications = new HashMap<>();

  /**
   * Each institution is stored under inst.getId(); a null element throws NullPointerException, and
   * of two institutions sharing an id only the later one remains.
   */
  public Author(AuthorPerson authorPerson, AuthorInstitution... authorInstitutions) {
    this.authorPerson = authorPerson;
    for (AuthorInstitution inst : authorInstitutions) {
      this.authorInstitutions.put(inst.getId(), inst);
    }
  }

  public Author(AuthorPerson authorPerson) {
    this.authorPerson = authorPerson;
  }

  public Author() {
  }

  /**
   * Keys institutions the same way as the person-plus-institutions constructor, with authorPerson
   * left null so toXML writes no person slot.
   */
  public Author(AuthorInstitution... authorInstitutions) {
    for (AuthorInstitution inst : authorInstitutions) {
      this.authorInstitutions.put(inst.getId(), inst);
    }
  }

  public String getDokukuerzel() {
    return dokukuerzel;
  }

  public void setDokukuerzel(String dokukuerzel) {
    this.dokukuerzel = dokukuerzel;
  }

  public AuthorPerson getAuthorPerson() {
    return authorPerson;
  }

  public void setAuthorPerson(AuthorPerson authorPerson) {
    this.authorPerson = authorPerson;
  }

  /**
   * Returns the stored map; roles, specialties and telecommunication entries are added through
   * these getters or the setters, as no constructor takes them.
   */
  public HashMap<String, AuthorInstitution> getAuthorInstitutions() {
    return authorInstitutions;
  }

  public HashMap<String, AuthorRole> getAuthorRoles() {
    return authorRoles;
  }

  public HashMap<String, AuthorSpecialty> getAuthorSpecialities() {
    return authorSpecialities;
  }

  public HashMap<String, AuthorTelecommunication> getAuthorTelecommunications() {
    return authorTelecommunications;
  }

  public void setAuthorInstitutions(HashMap<String, AuthorInstitution> authorInstitutions) {
    this.authorInstitutions = authorInstitutions;
  }
  
  public void setAuthorRoles(HashMap<String, AuthorRole> authorRoles) {
    this.authorRoles = authorRoles;
  }

  public void setAuthorSpecialities(HashMap<String, AuthorSpecialty> authorSpecialities) {
    this.authorSpecialities = authorSpecialities;
  }

  public void setAuthorTelecommunications(HashMap<String, AuthorTelecommunication> authorTelecommunications) {
    this.authorTelecommunications = authorTelecommunications;
  }

  @Override
  public String toString() {
    // Each part is tagged with its kind and '$?' and separated by newlines; a person and one
    // institution give 'AuthorPerson$?<person>' then a newline then
    // 'AuthorInstitution$?<institution>'. Telecommunication entries are left out, so they affect
    // neither equals nor hashCode.
    String result = "";
    if (authorPerson != null) {
      result += "AuthorPerson$?" + authorPerson.toString();
    }
    for (AuthorInstitution authorInstitution : this.authorInstitutions.values()) {
      result += "\nAuthorInstitution$?" + authorInstitution.toString();
    }
    for (AuthorRole authorRole : this.authorRoles.values()) {
      result += "\nAuthorRole$?" + authorRole.toString();
    }
    for (AuthorSpecialty authorSpecialty : this.authorSpecialities.values()) {
      result += "\nAuthorSpecialty$?" + authorSpecialty.toString();
    }
    // Without a person the first tagged entry begins with a newline; removing it makes the text
    // start with a tag rather than a line break.
    if (result.startsWith("\n")) {
      result = result.substring(1);
    }
    return result;
  }

  /**
   * Returns an metadata xml author classification string.
   *
   * @param classifiedObject the classified object of this document classification
   * @return metadata xml author classification
   */
  public String toXML(String classifiedObject) {
    // Slot values pass through escapeXml11 because the parts hold raw text, so a name containing &
    // is written as &amp;. An Author with no person and empty maps still yields a Classification
    // element, just with no slots.
    StringBuilder sb = new StringBuilder("<rim:Classification classificationScheme='urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d' classifiedObject='" + classifiedObject
            + "' id='author' objectType='urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification'>");
    // Empty maps and a null person produce no slot at all. Slots always come in the order role,
    // person, institution, specialty, telecommunication. Within one slot, all values share a
    // single Value in HashMap iteration order, joined by ','. For example, roles with codes 1 and
    // 2 in system S give ('1^^^&amp;S&amp;ISO','2^^^&amp;S&amp;ISO').
    if (!authorRoles.isEmpty()) {
      sb.append(authorRoles.values().stream().map(role -> StringEscapeUtils.escapeXml11(role.toString())).collect(
              Collectors.joining("','", "<rim:Slot name='authorRole'><rim:ValueList><rim:Value>('", "')</rim:Value></rim:ValueList></rim:Slot>")));
    }
    if (authorPerson != null) {
      sb.append("<rim:Slot name='authorPerson'><rim:ValueList><rim:Value>('").append(StringEscapeUtils.escapeXml11(authorPerson.toString())).append("')</rim:Value></rim:ValueList></rim:Slot>");
    }
    if (!authorInstitutions.isEmpty()) {
      sb.append(authorInstitutions.values().stream().map(institution -> StringEscapeUtils.escapeXml11(institution.toString())).collect(
              Collectors.joining("','", "<rim:Slot name='authorInstitution'><rim:ValueList><rim:Value>('", "')</rim:Value></rim:ValueList></rim:Slot>")));
    }
    if (!authorSpecialities.isEmpty()) {
      sb.append(authorSpecialities.values().stream().map(speciality -> StringEscapeUtils.escapeXml11(speciality.toString())).collect(
              Collectors.joining("','", "<rim:Slot name='authorSpecialty'><rim:ValueList><rim:Value>('", "')</rim:Value></rim:ValueList></rim:Slot>")));
    }
    if (!authorTelecommunications.isEmpty()) {
      sb.append(authorTelecommunications.values().stream().map(telecommunication -> StringEscapeUtils.escapeXml11(telecommunication.toString())).collect(Collectors.joining("','",
              "<rim:Slot name='authorTelecommunication'><rim:ValueList><rim:Value>('",
              "')</rim:Value></rim:ValueList></rim:Slot>")));
    }
    return sb.append("</rim:Classification>").toString();
  }

  @Override
  public boolean equals(Object author) {
    // Compares rendered text, so null and non-Author arguments give false, and two authors whose
    // maps hold the same values under different keys are equal because keys are not rendered.
    return author instanceof Author ? this.toString().equals(author.toString()) : false;
  }

  @Override
  public int hashCode() {
    // Yields 89 * 7 plus either the toString hash or the person's hash, which matches equals for
    // authors without a person or whose person has a type.
    int hash = 7;
    // A person without type (stored author with unknown type) cannot build toString; it keeps the
    // identity hash.
    hash = 89 * hash + (authorPerson != null && authorPerson.getAuthorType() == null ? Objects.hashCode(authorPerson) : this.toString().hashCode());
    return hash;
  }

  /**
   * Holds one author person; authorType must be set before toString, since switching on a null
   * enum throws NullPointerException.
   */
  public static class AuthorPerson {

    private AuthorType authorType;
    private String lanrOrInsurantID;
    private String lastName;
    private String firstName;
    private String additionalFirstName;
    private String nameAffix;
    private String title;

    public AuthorPerson() {
    }

    public AuthorPerson(AuthorType authorType, String lanrOrInsurantID, String lastName, String firstName, String additionalFirstName, String nameAffix, String title) {
      this.authorType = authorType;
      this.lanrOrInsurantID = lanrOrInsurantID;
      this.lastName = lastName;
      this.firstName = firstName;
      this.additionalFirstName = additionalFirstName;
      this.nameAffix = nameAffix;
      this.title = title;
    }

    /**
     * Leaves the id, additional first name, affix and title null; toString renders each of these
     * as an empty component.
     */
    public AuthorPerson(AuthorType authorType, String lastName, String firstName) {
      this.authorType = authorType;
      this.lastName = lastName;
      this.firstName = firstName;
    }

    public AuthorType getAuthorType() {
      return authorType;
    }

    public void setAuthorType(AuthorType authorType) {
      this.authorType = authorType;
    }

    public String getLANROrInsurantID() {
      return lanrOrInsurantID;
    }

    public void setLANROrInsurantID(String lanrOrInsurantID) {
      this.lanrOrInsurantID = lanrOrInsurantID;
    }

    public String getLastName() {
      return lastName;
    }

    public void setLastName(String lastName) {
      this.lastName = lastName;
    }

    public String getFirstName() {
      return firstName;
    }

    public void setFirstName(String firstName) {
      this.firstName = firstName;
    }

    public String getAdditionalFirstName() {
      return additionalFirstName;
    }

    public void setAdditionalFirstName(String additionalFirstName) {
      this.additionalFirstName = additionalFirstName;
    }

    public String getNameAffix() {
      return nameAffix;
    }

    public void setNameAffix(String nameAffix) {
      this.nameAffix = nameAffix;
    }

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    /**
     * Joins the five parts with single spaces, trims, then collapses runs of two or more spaces;
     * title Dr., first name F, additional and affix empty, last name L give 'Dr. F  L ', trimmed
     * to 'Dr. F  L', then 'Dr. F L'.
     */
    public String getFullName() {
      return (title + " " + firstName + " " + additionalFirstName + " " + lastName + " " + nameAffix).trim().replaceAll("  +", " ");
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      // Builds id^last^first^additional^affix^title, with null id, additional first name, affix
      // and title turned into empty components.
      builder.append(Objects.toString(lanrOrInsurantID, "")).append("^").append(lastName).append("^").append(firstName).append("^").append(Objects.toString(additionalFirstName, "")).append("^").append(Objects.toString(nameAffix, "")).append("^").append(Objects.toString(title, ""));
      switch (authorType) {
        // With id 123, last name L and first name F the result is
        // '123^L^F^^^^^^&1.2.276.0.76.4.16&ISO'; with an empty or null id only '^^^' is appended
        // and no assigning authority.
        case LEISTUNGSERBRINGER:
          if (lanrOrInsurantID == null || lanrOrInsurantID.isEmpty()) {
            builder.append("^^^");
          } else {
            builder.append("^^^&").append("1.2.276.0.76.4.16").append("&ISO");
          }
          break;
        // The authority is appended even when the id is empty, unlike the LEISTUNGSERBRINGER
        // branch.
        case VERSICHERTER:
          builder.append("^^^&").append("1.2.276.0.76.4.8").append("&ISO");
          break;
        // Discards the components built above and renders only last and first name, so last name L
        // and first name F give '^L^F'.
        case GERAET:
          builder = new StringBuilder().append("^").append(lastName).append("^").append(firstName);
          break;
        default:
          // unknown author type
          return "";
      }
      return builder.toString();
    }

    /**
     * value is a display text; toString switches on the constant itself, so value has no effect on
     * the rendered string.
     */
    public static enum AuthorType {
      LEISTUNGSERBRINGER("Leistungserbringer"),
      VERSICHERTER("Versicherter"),
      GERAET("Gerät");

      private final String value;

      AuthorType(String value) {
        this.value = value;
      }

      public String getValue() {
        return value;
      }
    }
  }

  /**
   * Its id is the key in the authorInstitutions map of Author and is not part of the rendered
   * string.
   */
  public static class AuthorInstitution {
    
    private String id;
    private String name;
    private String telematikID;
    
    public AuthorInstitution(String id, String name, String telematikID) {
      this.id = id;
      this.name = name;
      this.telematikID = telematikID;
    }

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getTelematikID() {
      return telematikID;
    }

    public void setTelematikID(String telematikID) {
      this.telematikID = telematikID;
    }
    
    @Override
    public String toString() {
      // Name N with telematik ID T renders as 'N^^^^^&1.2.276.0.76.4.188&ISO^^^^T'; with a null or
      // empty telematik ID only the name is returned.
      return name + (telematikID != null && !telematikID.isEmpty() ? "^^^^^&1.2.276.0.76.4.188&ISO^^^^" + telematikID : "");
    }
  }

  public static class AuthorRole {

    private Code code;
    private String displayName;
    private String description;
    private String level;
    private String type;

    /**
     * The display name is looked up once through Mapping2 here; setCode afterwards does not
     * refresh it, and only code and code system reach toString.
     */
    public AuthorRole(Code code) {
      this.code = code;
      this.displayName = Mapping2.getCodeName(Mapping2.EPADocumentProperty.AUTHOR_ROLE, code);
    }

    public Code getCode() {
      return code;
    }

    public void setCode(Code code) {
      this.code = code;
    }

    public String getDisplayName() {
      return displayName;
    }

    public void setDisplayName(String displayName) {
      this.displayName = displayName;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getLevel() {
      return level;
    }

    public void setLevel(String level) {
      this.level = level;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    @Override
    public String toString() {
      // Code 7 in code system X renders as '7^^^&X&ISO'; displayName, description, level and type
      // are not written.
      return code.getCode() + "^^^&" + code.getCodeSystem() + "&ISO";
    }
  }

  public static class AuthorSpecialty {

    private Code code;
    private String displayName;
    private String description;
    private String level;
    private String type;

    /**
     * Unlike AuthorRole, no display name is looked up, so displayName stays null until set.
     */
    public AuthorSpecialty(Code code) {
      this.code = code;
    }

    public Code getCode() {
      return code;
    }

    public void setCode(Code code) {
      this.code = code;
    }

    public String getDisplayName() {
      return displayName;
    }

    public void setDisplayName(String displayName) {
      this.displayName = displayName;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getLevel() {
      return level;
    }

    public void setLevel(String level) {
      this.level = level;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    @Override
    public String toString() {
      return code.getCode() + "^^^&" + code.getCodeSystem() + "&ISO";
    }
  }

  /**
   * Holds either a phone number or an e-mail address: each one-argument constructor sets one, and
   * each setter clears the other, so isPhoneNumber and isEMailAddress are never both true.
   */
  public static class AuthorTelecommunication {
    private PhoneNumber phoneNumber;
    private EMailAddress eMailAddress;

    public AuthorTelecommunication() {
    }

    public AuthorTelecommunication(PhoneNumber phoneNumber) {
      this.phoneNumber = phoneNumber;
    }

    public AuthorTelecommunication(EMailAddress eMailAddress) {
      this.eMailAddress = eMailAddress;
    }

    public PhoneNumber getPhoneNumber() {
      return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
      this.phoneNumber = phoneNumber;
      this.eMailAddress = null;
    }

    public EMailAddress getEMailAddress() {
      return eMailAddress;
    }

    public void setEMailAddress(EMailAddress eMailAddress) {
      this.eMailAddress = eMailAddress;
      this.phoneNumber = null;
    }

    public boolean isPhoneNumber() {
      return this.phoneNumber != null;
    }

    public boolean isEMailAddress() {
      return this.eMailAddress != null;
    }

    @Override
    public String toString() {
      // Prefers the phone number; with neither set the result is empty, which toXML still writes
      // as an empty quoted entry ('') in the slot.
      return phoneNumber != null ? phoneNumber.toString() : eMailAddress != null ? eMailAddress.toString() : "";
    }

    public static class PhoneNumber {
      private String phoneNumberType;
      private String telecommunicationAddressType;
      private String countryCode;
      private String areaCode;
      private String subscriberNumber;
      private String extension;

      public PhoneNumber() {
      }

      public PhoneNumber(String phoneNumberType, String telecommunicationAddressType, String countryCode, String areaCode, String subscriberNumber, String extension) {
        this.phoneNumberType = phoneNumberType;
        this.telecommunicationAddressType = telecommunicationAddressType;
        this.countryCode = countryCode;
        this.areaCode = areaCode;
        this.subscriberNumber = subscriberNumber;
        this.extension = extension;
      }

      public PhoneNumber(String telecommunicationAddressType, String subscriberNumber) {
        this.telecommunicationAddressType = telecommunicationAddressType;
        this.subscriberNumber = subscriberNumber;
      }

      public String getPhoneNumberType() {
        return phoneNumberType;
      }

      public void setPhoneNumberType(String phoneNumberType) {
        this.phoneNumberType = phoneNumberType;
      }

      public String getTelecommunicationAddressType() {
        return telecommunicationAddressType;
      }

      public void setTelecommunicationAddressType(String telecommunicationAddressType) {
        this.telecommunicationAddressType = telecommunicationAddressType;
      }

      public String getCountryCode() {
        return countryCode;
      }

      public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
      }

      public String getAreaCode() {
        return areaCode;
      }

      public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
      }

      public String getSubscriberNumber() {
        return subscriberNumber;
      }

      public void setSubscriberNumber(String subscriberNumber) {
        this.subscriberNumber = subscriberNumber;
      }

      public String getExtension() {
        return extension;
      }

      public void setExtension(String extension) {
        this.extension = extension;
      }

      @Override
      public String toString() {
        // Renders '^type^addressType^country^area^subscriber^extension' with an empty first
        // component; the two-argument constructor leaves type, country, area and extension null.
        return "^" + phoneNumberType + "^" + telecommunicationAddressType + "^" + countryCode + "^" + areaCode + "^" + subscriberNumber + "^" + extension;
      }
    }

    public static class EMailAddress {
      private String valueXTN2;
      private String valueXTN3;
      private String telecommunicationAddress;

      public EMailAddress(String valueXTN2, String valueXTN3, String telecommunicationAddress) {
        this.valueXTN2 = valueXTN2;
        this.valueXTN3 = valueXTN3;
        this.telecommunicationAddress = telecommunicationAddress;
      }

      /**
       * Fills the second and third components with NET and Internet, so an address X renders as
       * '^NET^Internet^X'.
       */
      public EMailAddress(String telecommunicationAddress) {
        this.valueXTN2 = "NET";
        this.valueXTN3 = "Internet";
        this.telecommunicationAddress = telecommunicationAddress;
      }

      public String getValueXTN2() {
        return valueXTN2;
      }

      public void setValueXTN2(String valueXTN2) {
        this.valueXTN2 = valueXTN2;
      }

      public String getValueXTN3() {
        return valueXTN3;
      }

      public void setValueXTN3(String valueXTN3) {
        this.valueXTN3 = valueXTN3;
      }

      public String getTelecommunicationAddress() {
        return telecommunicationAddress;
      }

      public void setTelecommunicationAddress(String telecommunicationAddress) {
        this.telecommunicationAddress = telecommunicationAddress;
      }

      @Override
      public String toString() {
        return "^" + valueXTN2 + "^" + valueXTN3 + "^" + telecommunicationAddress;
      }

    }
  }
}
