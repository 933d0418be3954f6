/*
 * Holds the naming and classification data of one destination: a base name with its language code,
 * synonym names each paired with a language code, and two integer identifiers that start at -1.
 * Nothing is validated, and the getters return the stored lists themselves, so callers see later
 * additions.
 */
package com.velvorix.rdf_psf_lite_compiler.destination_map;

import java.util.ArrayList;
import java.util.List;

public class DestinationMapContent {
    private String m_strBaseName;
    private String m_strBaseNameLanguageCode;
    /**
     * Index-aligned with the language-code list below, since addSynonymName appends to both;
     * editing either list through its getter breaks the pairing.
     */
    private List<String> m_listSynonymNames;
    private List<String> m_listSynonymNamesLanguageCodes;
    private int m_iPVID;
    private int m_iCategoryID;

    public DestinationMapContent() {
        setPVID(-1);
        setBaseName(null, null);
        setCategoryID(-1);

        m_listSynonymNames = new ArrayList<String>();
        m_listSynonymNamesLanguageCodes = new ArrayList<String>();
    }

    public void setBaseName(String strName, String strLanguageCode) {
        m_strBaseName = strName;
        m_strBaseNameLanguageCode = strLanguageCode;
    }

    /**
     * Duplicates and nulls are accepted without checks.
     */
    public void addSynonymName(String strName, String strLanguageCode) {
        m_listSynonymNames.add(strName);
        m_listSynonymNamesLanguageCodes.add(strLanguageCode);
    }

    public String getBaseName() {
        return m_strBaseName;
    }

    public String getBaseNameLanguageCode() {
        return m_strBaseNameLanguageCode;
    }

    public List<String> getSynonymNames() {
        return m_listSynonymNames;
    }

    public List<String> getSynonymNameLanguageCode() {
        return m_listSynonymNamesLanguageCodes;
    }

    public int getPVID() {
        return m_iPVID;
    }

    public void setPVID(int iPVID) {
        m_iPVID = iPVID;
    }

    public int getCategoryID() {
        return m_iCategoryID;
    }

    public void setCategoryID(int CategoryID) {
        m_iCategoryID = CategoryID;
    }
}
