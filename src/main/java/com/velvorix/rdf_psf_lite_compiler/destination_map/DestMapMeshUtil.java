package com.velvorix.rdf_psf_lite_compiler.destination_map;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

public class DestMapMeshUtil 
{
	/**
	 * Crossing point of segment start->end with the first segment of the link, read from latLonZ
	 * entries 0,1 and 3,4. Returns null unless both parameters lie in [0,1]; the result takes the
	 * link's first z value.
	 */
	public static double[] getPointsCrosses(double dStartPoint[],double dEndPoint[],MapDisplayObjectRoadLink ptrGeom)
	{
		double t1;
		// parameter of the intersection on the segment from start to end point
		double t2=((dStartPoint[0]-ptrGeom.latLonZ[0])*(ptrGeom.latLonZ[4]-ptrGeom.latLonZ[1])-(dStartPoint[1]-ptrGeom.latLonZ[1])*(ptrGeom.latLonZ[3]-ptrGeom.latLonZ[0]))/((dStartPoint[0]-dEndPoint[0])*(ptrGeom.latLonZ[4]-ptrGeom.latLonZ[1])-(dStartPoint[1]-dEndPoint[1])*(ptrGeom.latLonZ[3]-ptrGeom.latLonZ[0]));
    	if(!(t2>=0 && t2<=1)) // NaN, which 0/0 gives for a segment on the link's line, fails too
    	{
    		return null;
    	}

    	// calculate the parameter of the intersection on the link geometry
    	if(ptrGeom.latLonZ[4]==ptrGeom.latLonZ[1])
    	{
    		//solve for x
        	t1 = (dStartPoint[0]-ptrGeom.latLonZ[0]+t2*(dEndPoint[0]-dStartPoint[0]))/(ptrGeom.latLonZ[3]-ptrGeom.latLonZ[0]);
    	}
    	else
    	{
    		// solve for y
    		t1 = (dStartPoint[1]-ptrGeom.latLonZ[1]+t2*(dEndPoint[1]-dStartPoint[1]))/(ptrGeom.latLonZ[4]-ptrGeom.latLonZ[1]);
    	}
    	
    	if(!(t1>=0 && t1<=1))
    	{
    		return null;
    	}
    	
		// Example: start (0,0), end (2,2), link (0,2)->(2,0) gives t2 = 4/8 = 0.5, t1 = -1/-2 =
		// 0.5 and the point (1,1).
		double dIntersect[] = {ptrGeom.latLonZ[0]+t1*(ptrGeom.latLonZ[3]-ptrGeom.latLonZ[0]),
							   ptrGeom.latLonZ[1]+t1*(ptrGeom.latLonZ[4]-ptrGeom.latLonZ[1]),
						   	   ptrGeom.latLonZ[2]};
		
		return dIntersect;
	}
	
};
