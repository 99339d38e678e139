package de.dalredor.EVAClient.module.epa2.object.epadocument;

import java.util.Objects;

/**
 * A code of the ePA metadata (code system, code and display name). Two codes are equal when code
 * system and code are equal; the display name is only the text shown for it.
 */
public class Code {

  private String codeSystem;
  private String code;
  private String displayName;
  private boolean deprecated;

  public Code(String codeSystem, String code, String displayName) {
    this.codeSystem = codeSystem;
    this.code = code;
    this.displayName = displayName;
  }

  public Code() {
    this("", "", "");
  }

  public String getCodeSystem() {
    return codeSystem;
  }

  public void setCodeSystem(String codeSystem) {
    this.codeSystem = codeSystem;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public boolean isDeprecated() {
    return deprecated;
  }

  public void setDeprecated(boolean deprecated) {
    this.deprecated = deprecated;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Code)) {
      return false;
    }
    Code other = (Code) o;
    return Objects.equals(codeSystem, other.codeSystem) && Objects.equals(code, other.code);
  }

  @Override
  public int hashCode() {
    return Objects.hash(codeSystem, code);
  }

  @Override
  public String toString() {
    return displayName;
  }
}
