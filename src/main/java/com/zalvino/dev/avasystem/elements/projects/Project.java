/*
 * Holds one project record as the server API returns it: ids, name, description, storage file
 * path, expiry date, status and project type, all kept as plain values. Only the status can change
 * after construction; the other fields are only read through getters.
 */
package com.zalvino.dev.avasystem.elements.projects;

/**
 * Project model class.
 * */


public class Project {

    private int id, user_id;
    /**
     * The expiry date is kept as an unparsed string, and the status and type are free strings too.
     */
    private String name, description, file_path, expire_date, status, project_type;

    /**
     * Leaves every field at its default, with zero ids and null strings.
     */
    public Project(){}

    public Project(int id, int user_id, String name, String desc, String filePath, String expDate, String status, String projectType) {
        this.id = id;
        this.name = name;
        this.user_id = user_id;
        description = desc;
        file_path = filePath;
        expire_date = expDate;
        this.status = status;
        project_type = projectType;
    }

    public int getId() {
        return id;
    }

    public String getFilePath() {
        return file_path;
    }

    public String getExpireDate() {
        return expire_date;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return description;
    }

    public String getProjectType() {
        return project_type;
    }

    public int getUserId() {
        return user_id;
    }

    /**
     * Status is the only field that can be set after construction.
     */
    public void setStatus(String status) { this.status = status; }
}
