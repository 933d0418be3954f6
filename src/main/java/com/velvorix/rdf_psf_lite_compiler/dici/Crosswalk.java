/*
 * Holds one crosswalk record: file, two link PVIDs, node PVID, type, ramp and sign flags.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

public class Crosswalk {
	
   String filePath;
   long firstLinkPVID;
   long secondLinkPvid;
   long nodePvid;
   String crosswalkType; 
   boolean curbRamp;
   boolean signFirstLinkCorner;
   boolean signSecondLinkCorner;   

}
