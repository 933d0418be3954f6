/*
 * A mutable data holder for one vehicle category: an id, a category and trailer type, min/max
 * ranges for axles, heights, weights, passengers and tires, yes/no flags, and a hazardous type.
 * Every field is a boxed type and is filled through its own setter after the no-argument
 * constructor. Any value never set stays null, and each getter returns exactly what was last
 * stored.
 */
package com.velvorix.rdf_psf_lite_compiler.tollcost;

/**
 * Nothing here validates values. A null from any getter means the field was never set or was set
 * to null, so callers reading a field must handle that case.
 */
public class VehicleCategory {
	/**
	 * The id is an Integer, so an unset id is null rather than zero. Comparing two ids with ==
	 * compares Integer objects, not their numeric values.
	 */
	private Integer vehicleId;//vehicle_id
	private String category;//vehicle_category
	private String trailerType;//trailer_type
	private Integer nrOfTrailers;//nr_of_trailers
	/**
	 * Each min/max pair is kept as two independent fields, and no setter compares them. A range
	 * with min above max, or with only one bound present, is stored exactly as given.
	 */
	private Integer minNrOfAxlesVehicle;//min_nr_of_axles_vehicle
	private Integer maxNrOfAxlesVehicle;//max_nr_of_axles_vehicle
	private Integer minNrOfAxlesTrailer;//min_nr_of_axles_trailer
	private Integer maxNrOfAxlesTrailer;//max_nr_of_axles_trailer
	/**
	 * Boolean fields are tri-state: true, false or null. Unboxing a null one into a primitive
	 * boolean, for example in an if condition, throws NullPointerException.
	 */
	private Boolean hybrid;//hybrid
	private Integer minVehicleHeight;//min_vehicle_height
	private Integer maxVehicleHeight;//max_vehicle_height
	private Integer minTrailereHeight;//min_trailere_height
	private Integer maxTrailereHeight;//max_trailere_height
	private Integer minVehicleWeight;//min_vehicle_weight
	private Integer maxVehicleWeight;//max_vehicle_weight
	private Integer minTotalWeight;//min_total_weight
	private Integer maxTotalWeight;//max_total_weight
	private Boolean disabledEquipped;//disabled_equipped
	private Boolean vehicleMinPollution;//vehicle_min_pollution
	private Boolean hov;//hov
	private Integer minNrOfPassengers;//min_number_of_passengers
	private Integer maxNrOfPassengers;//max_number_of_passengers
	private Boolean personFee;//person_fee
	private Integer minNrOfTires;//min_nr_of_tires
	private Integer maxNrOfTires;//max_nr_of_tires
	private Boolean commercial;//commercial
	private String hazardousType;//hazardous_type
	
	/**
	 * Leaves every field null; values are then filled in one setter at a time.
	 */
	public VehicleCategory()
	{

	}
	
	public Integer getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(Integer vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTrailerType() {
		return trailerType;
	}

	public void setTrailerType(String trailerType) {
		this.trailerType = trailerType;
	}

	public Integer getNrOfTrailers() {
		return nrOfTrailers;
	}

	public void setNrOfTrailers(Integer nrOfTrailers) {
		this.nrOfTrailers = nrOfTrailers;
	}

	public Integer getMinNrOfAxlesVehicle() {
		return minNrOfAxlesVehicle;
	}

	public void setMinNrOfAxlesVehicle(Integer minNrOfAxlesVehicle) {
		this.minNrOfAxlesVehicle = minNrOfAxlesVehicle;
	}

	public Integer getMaxNrOfAxlesVehicle() {
		return maxNrOfAxlesVehicle;
	}

	public void setMaxNrOfAxlesVehicle(Integer maxNrOfAxlesVehicle) {
		this.maxNrOfAxlesVehicle = maxNrOfAxlesVehicle;
	}

	public Integer getMinNrOfAxlesTrailer() {
		return minNrOfAxlesTrailer;
	}

	public void setMinNrOfAxlesTrailer(Integer minNrOfAxlesTrailer) {
		this.minNrOfAxlesTrailer = minNrOfAxlesTrailer;
	}

	public Integer getMaxNrOfAxlesTrailer() {
		return maxNrOfAxlesTrailer;
	}

	public void setMaxNrOfAxlesTrailer(Integer maxNrOfAxlesTrailer) {
		this.maxNrOfAxlesTrailer = maxNrOfAxlesTrailer;
	}

	/**
	 * Returns the Boolean object rather than a primitive, so a null value passes through to the
	 * caller unchanged.
	 */
	public Boolean getHybrid() {
		return hybrid;
	}

	public void setHybrid(Boolean hybrid) {
		this.hybrid = hybrid;
	}

	public Integer getMinVehicleHeight() {
		return minVehicleHeight;
	}

	public void setMinVehicleHeight(Integer minVehicleHeight) {
		this.minVehicleHeight = minVehicleHeight;
	}

	public Integer getMaxVehicleHeight() {
		return maxVehicleHeight;
	}

	public void setMaxVehicleHeight(Integer maxVehicleHeight) {
		this.maxVehicleHeight = maxVehicleHeight;
	}

	public Integer getMinTrailereHeight() {
		return minTrailereHeight;
	}

	public void setMinTrailereHeight(Integer minTrailereHeight) {
		this.minTrailereHeight = minTrailereHeight;
	}

	public Integer getMaxTrailereHeight() {
		return maxTrailereHeight;
	}

	public void setMaxTrailereHeight(Integer maxTrailereHeight) {
		this.maxTrailereHeight = maxTrailereHeight;
	}

	public Integer getMinVehicleWeight() {
		return minVehicleWeight;
	}

	public void setMinVehicleWeight(Integer minVehicleWeight) {
		this.minVehicleWeight = minVehicleWeight;
	}

	public Integer getMaxVehicleWeight() {
		return maxVehicleWeight;
	}

	public void setMaxVehicleWeight(Integer maxVehicleWeight) {
		this.maxVehicleWeight = maxVehicleWeight;
	}

	public Integer getMinTotalWeight() {
		return minTotalWeight;
	}

	public void setMinTotalWeight(Integer minTotalWeight) {
		this.minTotalWeight = minTotalWeight;
	}

	public Integer getMaxTotalWeight() {
		return maxTotalWeight;
	}

	public void setMaxTotalWeight(Integer maxTotalWeight) {
		this.maxTotalWeight = maxTotalWeight;
	}

	public Boolean getDisabledEquipped() {
		return disabledEquipped;
	}

	public void setDisabledEquipped(Boolean disabledEquipped) {
		this.disabledEquipped = disabledEquipped;
	}

	public Boolean getVehicleMinPollution() {
		return vehicleMinPollution;
	}

	public void setVehicleMinPollution(Boolean vehicleMinPollution) {
		this.vehicleMinPollution = vehicleMinPollution;
	}

	public Boolean getHov() {
		return hov;
	}

	public void setHov(Boolean hov) {
		this.hov = hov;
	}

	public Boolean getPersonFee() {
		return personFee;
	}

	public void setPersonFee(Boolean personFee) {
		this.personFee = personFee;
	}

	

	/**
	 * Like the other ranges, either tire bound may be null independently of the other.
	 */
	public Integer getMinNrOfTires() {
		return minNrOfTires;
	}

	public void setMinNrOfTires(Integer minNrOfTires) {
		this.minNrOfTires = minNrOfTires;
	}

	public Integer getMaxNrOfTires() {
		return maxNrOfTires;
	}

	public void setMaxNrOfTires(Integer maxNrOfTires) {
		this.maxNrOfTires = maxNrOfTires;
	}

	public Boolean getCommercial() {
		return commercial;
	}

	public void setCommercial(Boolean commercial) {
		this.commercial = commercial;
	}

	public String getHazardousType() {
		return hazardousType;
	}

	public void setHazardousType(String hazardousType) {
		this.hazardousType = hazardousType;
	}

	public Integer getMinNrOfPassengers() {
		return minNrOfPassengers;
	}

	public void setMinNrOfPassengers(Integer minNrOfPassengers) {
		this.minNrOfPassengers = minNrOfPassengers;
	}

	/**
	 * The passenger range is stored as given; a maximum below the minimum is not rejected here.
	 */
	public Integer getMaxNrOfPassengers() {
		return maxNrOfPassengers;
	}

	public void setMaxNrOfPassengers(Integer maxNrOfPassengers) {
		this.maxNrOfPassengers = maxNrOfPassengers;
	}
}
