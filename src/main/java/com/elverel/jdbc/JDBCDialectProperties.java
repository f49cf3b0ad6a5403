/*
 * Collects dialect facts through setters and renders them as JSON with Jackson. Field-level
 * auto-detection lets ObjectMapper read the private fields directly, since the class has no
 * getters, so each JSON key is a field name. The Boolean fields and the enum are boxed, so a value
 * that was never set is written as null rather than false.
 */
package com.elverel.jdbc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The SQL dialect a JDBC driver reports, sent to the client as a JSON object.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class JDBCDialectProperties
{
  /**
   * Written in the JSON as the constant's name, e.g. SQL92_ENTRY.
   */
  public enum SQL92_LEVEL {
    SQL_MINIMUM,
    SQL92_ENTRY,
    SQL92_INTERMEDIATE,
    SQL92_FULL
  }

  /**
   * The JSON key comes from this field's name, sql92Level, not from the setter's spelling.
   */
  private SQL92_LEVEL sql92Level;
  private String identifierQuoteString;
  private String numericFunctions;
  private String stringFunctions;
  private String timedateFunctions;
  private String systemFunctions;
  private String schemaTerm;
  private String catalogTerm;
  private Boolean supportOuterJoins;
  private String catalogSeparator;
  private Boolean supportsMixedCaseIdentifiers;
  private Boolean supportsMixedCaseQuotedIdentifiers;

  public void setSQL92Level(SQL92_LEVEL sql92Level)
  {
    this.sql92Level = sql92Level;
  }

  public void setIdentifierQuoteString(String identifierQuoteString)
  {
    this.identifierQuoteString = identifierQuoteString;
  }

  public void setNumericFunctions(String numericFunctions)
  {
    this.numericFunctions = numericFunctions;
  }

  public void setStringFunctions(String stringFunctions)
  {
    this.stringFunctions = stringFunctions;
  }

  public void setTimedateFunctions(String timedateFunctions)
  {
    this.timedateFunctions = timedateFunctions;
  }

  public void setSystemFunctions(String systemFunctions)
  {
    this.systemFunctions = systemFunctions;
  }

  public void setSchemaTerm(String schemaTerm)
  {
    this.schemaTerm = schemaTerm;
  }

  public void setCatalogTerm(String catalogTerm)
  {
    this.catalogTerm = catalogTerm;
  }

  /**
   * The key is supportOuterJoins, without the "s" that the mixed-case keys carry.
   */
  public void setSupportOuterJoins(Boolean supportOuterJoins)
  {
    this.supportOuterJoins = supportOuterJoins;
  }

  public void setCatalogSeparator(String catalogSeparator)
  {
    this.catalogSeparator = catalogSeparator;
  }

  public void setSupportsMixedCaseIdentifiers(Boolean supportsMixedCaseIdentifiers)
  {
    this.supportsMixedCaseIdentifiers = supportsMixedCaseIdentifiers;
  }

  public void setSupportsMixedCaseQuotedIdentifiers(Boolean supportsMixedCaseQuotedIdentifiers)
  {
    this.supportsMixedCaseQuotedIdentifiers = supportsMixedCaseQuotedIdentifiers;
  }

  /**
   * The values as a JSON object keyed by field name.
   */
  @Override
  public String toString()
  {
    // A new ObjectMapper is built on every call. The checked JsonProcessingException is rethrown
    // unchecked because toString cannot declare it.
    try {
      return new ObjectMapper().writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }
}
