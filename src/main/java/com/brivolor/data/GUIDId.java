package com.brivolor.data;

/**
 * An id holding a 36-character GUID string. The constants are the fixed ids of the reports a
 * DatabaseEngine offers; their type string is the report's name.
 */
public class GUIDId extends Id
{
  static final long serialVersionUID = 6172953355102583318L;

  /**
   * The GUID texts are constants, so the report ids are the same in every run.
   */
  public static final GUIDId ID_REPORT_AUDIT_METHOD = new GUIDId("a83c29bd-f07d-4fcc-a5ec-d90d55c8695f", "Audit Method");

  public static final GUIDId ID_REPORT_AUDIT_TRANSACTION = new GUIDId("78eac273-de16-4c37-90a6-16b254ee5d5b", "Audit Transaction");

  public static final GUIDId ID_REPORT_AUDIT_SQL = new GUIDId("3acc2efd-778b-4e87-8b52-35927483eff8", "Audit SQL");

  public static final GUIDId ID_REPORT_FOLDER = new GUIDId("23a70c95-3908-4f78-804a-379d0e04ac03", "Folder");

  public static final GUIDId ID_REPORT_FOLDER_TYPE = new GUIDId("9903e465-da64-4c27-998c-068b899e86d8", "Folder Type");

  public static final GUIDId ID_REPORT_FILE = new GUIDId("3e1ac61c-a9c4-42b4-8ac4-3b9dc6d5cc81", "File");

  private String typeString = null;

  /**
   * The text is not checked to be a GUID. Equality ignores the type string, so a GUIDId made from
   * a constant's text equals that constant.
   */
  public GUIDId(String guid)
  {
    this.id = guid;
  }

  /**
   * Private so that only the report constants carry a type string.
   */
  private GUIDId(String guid, String typeString)
  {
    this.id = guid;
    this.typeString = typeString;
  }

  /**
   * The display name of what the id stands for; null for an id made from a GUID string alone.
   */
  public String getTypeString()
  {
    return typeString;
  }
}
