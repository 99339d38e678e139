/*
 * Holds one mapping code as plain settable fields and converts it to the metadata Code through
 * toCode. The deprecated state is derived rather than read from one field: isDeprecated merges the
 * flag with the DEPRECATED type, and toCode passes that merged value on. Order, level and type
 * place the code in the code list but stay on this object.
 */
package de.dalredor.EVAClient.module.epa2.mapping;

import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;

/**
 * One code of the code mapping ^PRM("EPA","mapping","DocumentEntry",property,id,field) with its
 * place in the code list (order, level, type) and its description.
 */
public class Mapping2Code {

  /**
   * The four strings start empty rather than null, so toCode passes empty strings for any of them
   * that was never set.
   */
  private String code = "";
  private String codeSystem = "";
  private String displayName = "";
  private String description = "";
  private int order;
  private int level;
  /**
   * Stays null until setType is called; isDeprecated then depends on the deprecated flag alone.
   */
  private Type type;
  private boolean deprecated;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getCodeSystem() {
    return codeSystem;
  }

  public void setCodeSystem(String codeSystem) {
    this.codeSystem = codeSystem;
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

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  /**
   * A code marked deprecated, or of the type DEPRECATED.
   */
  public boolean isDeprecated() {
    return deprecated || type == Type.DEPRECATED;
  }

  public void setDeprecated(boolean deprecated) {
    this.deprecated = deprecated;
  }

  public Code toCode() {
    // Only code system, code and display name go into the result; description, order, level and
    // type are not carried over.
    Code result = new Code(codeSystem, code, displayName);
    result.setDeprecated(isDeprecated());
    return result;
  }

  public enum Type {
    ABSTRACT, LEAF, SPECIALIZABLE, DEPRECATED
  }
}
