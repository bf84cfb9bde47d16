package com.priribex.cherla_hr.data.network;

import com.priribex.cherla_hr.data.network.model.AttendanceRequest;
import com.priribex.cherla_hr.data.network.model.OnlinePerson;
import com.priribex.cherla_hr.data.network.model.Response;
import com.priribex.cherla_hr.model.LeaveRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The portal's API page. Every call is a form POST whose "request" field names the action.
 */
public interface ApiInterface {

    /**
     * Attendance requests open for the given HR employee ("request_data").
     */
    @FormUrlEncoded
    @POST("api.aspx")
    Call<List<AttendanceRequest>> attendanceRequest(@Field("request") String request,
                                                    @Field("employee_id") String employeeId);

    /**
     * Salesmen checked in at the moment, with their last position ("online").
     */
    @FormUrlEncoded
    @POST("api.aspx")
    Call<List<OnlinePerson>> onlineSalesman(@Field("request") String request);

    /**
     * Sends a message to every employee ("broadcast").
     */
    @FormUrlEncoded
    @POST("api.aspx")
    Call<Response> broadcastMessage(@Field("request") String request,
                                    @Field("title") String title,
                                    @Field("description") String description);

    /**
     * Leave requests on a desk ("leavelist"): "OnManagerDesk" gives the open requests of the
     * team lead's department, "OnHRDesk" the requests a team lead has marked.
     */
    @FormUrlEncoded
    @POST("api.aspx")
    Call<List<LeaveRequest>> leaverequest(@Field("request") String request,
                                          @Field("employee_id") String employeeId,
                                          @Field("desk") String desk);
}
