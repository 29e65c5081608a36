/*
 * Declares the server's HTTP endpoints for Retrofit, and each method returns an RxJava Observable
 * that emits the parsed reply. Project lists come back as Project arrays, while most actions
 * answer with a generic Response. Ids travel as query parameters, except in deleteProject, which
 * sends the id as a form field. Login, upload and password change send form-encoded fields, and
 * registration and profile update send a whole User as the body. Every path starts with a slash,
 * so Retrofit resolves it against the host root of the base URL.
 */
package com.zalvino.dev.avasystem.network;

import com.zalvino.dev.avasystem.elements.projects.Project;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.utils.Response;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * This is interface with server api methods (RETROFIT INTERFACE)
 */

public interface RetroInterface {

    @GET("/api/projects/allActive")
    public Observable<Project[]> getAllActiveProjects();

    /**
     * Credentials go as form fields in the body, so they never become part of the request URL.
     */
    @FormUrlEncoded
    @POST("/auth/login")
    public Observable<Response> loginUser(@Field("username") String username, @Field("password") String password, @Field("userType") String userType);

    /**
     * Unlike loginUser, this sends no user type field.
     */
    @FormUrlEncoded
    @POST("/auth/login/mod")
    public Observable<Response> loginModerator(@Field("username") String username, @Field("password") String password);

    /**
     * The User object becomes the request body through whatever converter the Retrofit instance
     * uses.
     */
    @POST("/auth/register")
    public Observable<Response> registerUser(@Body User user);

    /**
     * Sends only metadata and the file's storage path as form fields; no file bytes go in this
     * request.
     */
    @FormUrlEncoded
    @POST("/api/projects/putFirebase")
    public Observable<Response> uploadProject(@Field("name") String name, @Field("desc") String desc, @Field("expireDate") String expDate,
                                              @Field("projectType") String type, @Field("filePath") String filePath);

    @GET("/api/projects/active")
    public Observable<Project[]> getActiveProjects();

    @GET("/api/projects/expired")
    public Observable<Project[]> getExpiredProjects();

    @GET("/api/projects/process")
    public Observable<Project[]> getProcessingProjects();

    @GET("/api/projects/userProcess")
    public Observable<Project[]> getUserProcessingProjects();

    /**
     * Answers with a Response, not a Project, for the project whose id is in the query string.
     */
    @GET("/api/projects/getContent")
    public Observable<Response> getProjectContent(@Query("id") int id);

    @POST("/api/projects/approve")
    public Observable<Response> approveProject(@Query("id") int id);

    @POST("/api/projects/decline")
    public Observable<Response> declineProject(@Query("id") int id);

    @POST("/api/projects/restore")
    public Observable<Response> restoreProject(@Query("id") int id);

    @FormUrlEncoded
    @POST("/api/projects/delete")
    public Observable<Response> deleteProject(@Field("id") int id);

    /**
     * The action is passed as a free string in the query string alongside the id.
     */
    @POST("/api/projects/action")
    public Observable<Response> sendAction(@Query("id") int id,  @Query("action") String action);

    @GET("/auth/profile/user")
    public Observable<User> getUserProfile();

    @POST("/auth/profile/update")
    public Observable<Response> updateProfile(@Body User user);

    @FormUrlEncoded
    @POST("/auth/profile/change")
    public Observable<Response> updatePassword(@Field("password") String password);

    /**
     * The token travels in the query string of a POST that has no body.
     */
    @POST("/auth/FCM/registerToken")
    public Observable<Response> registerTokenOnServer(@Query("fcmToken") String token);

    @POST("/auth/FCM/updateToken")
    public Observable<Response> updateTokenOnServer(@Query("fcmToken") String token);

    /**
     * Sends no token at all, only the bare request.
     */
    @POST("/auth/FCM/unregisterToken")
    public Observable<Response> unregisterTokenOnServer();

}
