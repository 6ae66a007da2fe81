/*
 * Checks how conditions evaluate. A helper builds a DataRegistryCondition from a key, an operator
 * and a value, and a table-driven test runs each operator once on a key stored in the shared data
 * registry and once on a key never stored. A second test builds PlatformCondition entries through
 * ProjectFactory, nests them in AND/OR conditions and evaluates them through AdapterUtilities. Its
 * expectations need a host that matches RHEL and neither win64 nor AIX64.
 */
package com.ellaria.installation.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.installer.adapters.AdapterUtilities;
import com.ellaria.installation.installer.model.project.AbstractCondition;
import com.ellaria.installation.installer.model.project.AndCondition;
import com.ellaria.installation.installer.model.project.ComplexCondition;
import com.ellaria.installation.installer.model.project.Condition;
import com.ellaria.installation.installer.model.project.OrCondition;
import com.ellaria.installation.installer.model.project.ProjectFactory;

import org.junit.Test;

/** The operators of DataRegistryCondition, PlatformCondition, and AND/OR conditions around them. */
public class DataRegistryConditionTest {

  /**
   * A fresh condition is built on each call, so no operator or value carries over from one table
   * row to the next.
   */
  static boolean eval(String key, String operator, String value) {
    DataRegistryCondition c = new DataRegistryCondition();
    c.setKey(key);
    c.setOperator(operator);
    c.setValue(value);
    return c.evaluateCondition();
  }

  @Test
  public void evaluatesEachOperatorOnAStoredAndAMissingKey() {
    // The value goes into the process-wide registry from DataRegistryFactory, so it stays for
    // later tests in the same JVM, while "conditionTest.missing" is never stored.
    DataRegistryFactory.getDataRegistry().storeValue("conditionTest.key", "b");
    // With the stored key holding "b", INCLUDED "a, b" is true, so the space after the comma does
    // not stop the match, while "a,c" is false. On the missing key EQ and INCLUDED are false and
    // NOTEQ and NOTINCLUDED are true whatever the value. The lower-case notdefined row expects
    // operator names to match regardless of case.
    String[][] cases = {
        // operator, value, on the stored key, on a missing key
        {"EQ", "b", "true", "false"}, {"EQ", "a", "false", "false"},
        {"NOTEQ", "b", "false", "true"}, {"NOTEQ", "a", "true", "true"},
        {"INCLUDED", "a, b", "true", "false"}, {"INCLUDED", "a,c", "false", "false"},
        {"NOTINCLUDED", "a, b", "false", "true"}, {"NOTINCLUDED", "a,c", "true", "true"},
        {"DEFINED", "", "true", "false"}, {"notdefined", "", "false", "true"}, {"GT", "a", "false", "false"}};
    for (String[] c : cases) {
      // Boolean.valueOf turns the table's text into the expected result, and the message names the
      // operator and value of a failing row.
      assertEquals(c[0] + " " + c[1], Boolean.valueOf(c[2]), eval("conditionTest.key", c[0], c[1]));
      assertEquals(c[0] + " " + c[1] + " missing", Boolean.valueOf(c[3]), eval("conditionTest.missing", c[0], c[1]));
    }
  }

  /**
   * Builds a generic Condition that names PlatformCondition by class and carries a "platforms"
   * property holding a comma-separated list.
   */
  static Condition platform(ProjectFactory f, String platforms) {
    Condition c = f.createCondition();
    c.setClassname(PlatformCondition.class.getName());
    c.getProperties().add(f.createProperty("platforms", platforms));
    return c;
  }

  /**
   * Adds each condition to the composite in order and returns the composite, so calls can nest as
   * of(and, a, of(or, b, c)).
   */
  static AbstractCondition of(ComplexCondition c, AbstractCondition... conditions) {
    for (AbstractCondition a : conditions) {
      c.getConditions().add(a);
    }
    return c;
  }

  @Test
  public void evaluatesPlatformConditionsInsideAndOrConditions() throws Exception {
    ProjectFactory f = new ProjectFactory();
    // "win64,RHEL" is true because one matching entry in the list is enough, and "win64" alone is
    // false on this host.
    assertTrue(AdapterUtilities.evaluate(platform(f, "win64,RHEL")));
    assertFalse(AdapterUtilities.evaluate(platform(f, "win64")));
    // The AND fails on its one false member and the OR succeeds on its one true member. The nested
    // case is RHEL AND (AIX64 OR RHEL), which gives true AND true.
    assertFalse(AdapterUtilities.evaluate(of(new AndCondition(), platform(f, "RHEL"), platform(f, "win64"))));
    assertTrue(AdapterUtilities.evaluate(of(new OrCondition(), platform(f, "win64"), platform(f, "RHEL"))));
    assertTrue(AdapterUtilities.evaluate(of(new AndCondition(), platform(f, "RHEL"),
        of(new OrCondition(), platform(f, "AIX64"), platform(f, "RHEL")))));
  }
}
