/*
 * Carries one video-conference room as exchanged with the Viomedi REST service. Genson builds it
 * from JSON through the annotated constructor, whose annotations map JSON keys such as "_id" and
 * "room_token" onto the fields. Viomedi reads rooms fetched by id and copies them into a fresh
 * instance, and after creating a room it fills a caller-supplied instance through the setters.
 * Every value except the patient is kept as the raw string received, with no parsing or checking.
 */
package de.dalredor.EVAClient.module.terminverwaltung.viomedi;

import com.owlike.genson.annotation.JsonProperty;

public class RtcRoom {    
    /**
     * Bound from the JSON key "_id"; the accessors are named getId and setId.
     */
    private String _id;
    private String doctor;
    /**
     * The only structured member: the nested patient object is bound to PatientViomedi rather than
     * kept as a string.
     */
    private PatientViomedi patient;
    private String user;
    private String room_token;
    /**
     * Kept as a string although it holds a count, so callers must convert it themselves.
     */
    private String clientCount;
    private String start;
    private String createdAt;
    private String updatedAt;
    /**
     * Stored as received; its meaning as finished or not is left to the caller.
     */
    private String finished;
    private String description;

    /**
     * Konstruktor
     * 
     * @param _id           Meeting UID bei Viomedi
     * @param doctor        Arzt
     * @param patient       Patient
     * @param user          Erzeugt von user
     */
    public RtcRoom(   @JsonProperty("_id") String _id,
                        @JsonProperty("doctor") String doctor,
                        @JsonProperty("patient") PatientViomedi patient,
                        @JsonProperty("user") String user,
                        @JsonProperty("room_token") String room_token,
                        @JsonProperty("clientCount") String clientCount,
                        @JsonProperty("start") String start,
                        @JsonProperty("createdAt") String createdAt,
                        @JsonProperty("updatedAt") String updatedAt,
                        @JsonProperty("finished") String finished,
                        @JsonProperty("description") String description) {
        
        this._id = _id;
        this.doctor = doctor;
        this.patient = patient;
        this.user = user;
        this.room_token = room_token;
        this.clientCount = clientCount;
        this.start = start;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.finished = finished;
        this.description = description;
    }

    public String getId() {
        return this._id;
    }
    public void setId(String _id) {
        this._id = _id;
    }
    
    /**
     * Despite the "is" prefix this returns the raw string, not a boolean, so a test such as
     * isFinished() == true does not compile.
     */
    public String isFinished() {
        return this.finished;
    }
    public void setFinished(String finished) {
        this.finished = finished;
    }
    
    public String getDoctor() {
        return this.doctor;
    }
    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }
    
    public PatientViomedi getPatient() {
        return this.patient;
    }
    public void setPatient(PatientViomedi patient) {
        this.patient = patient;
    }
    
    public String getUser() {
        return this.user;
    }
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Accessors for room_token use camel case while the JSON key keeps the underscore.
     */
    public String getRoomToken() {
        return this.room_token;
    }
    public void setRoomToken(String room_token) {
        this.room_token = room_token;
    }
    
    public String getClientCount() {
        return this.clientCount;
    }
    public void setClientCount(String clientCount) {
        this.clientCount = clientCount;
    }
    
    public String getStart() {
        return this.start;
    }
    public void setStart(String start) {
        this.start = start;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getDescription() {
        return this.description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
}
