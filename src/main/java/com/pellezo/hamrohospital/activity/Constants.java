package com.pellezo.hamrohospital.activity;

import com.pellezo.hamrohospital.model.NewsArray;

import java.util.ArrayList;

/**
 * Values shared by the whole app: the server URLs, the one-shot flags that pass a result from one
 * screen to the next, and the current selection (hospital, doctor, package, news) that the next
 * screen reads. Everything is static and lives as long as the process.
 */
public class Constants {

    // Preference file used by every screen
    public static String myFile = "hamro_hospital";

    // The server address is a setting: the system property hamrohospital.server, else the default.
    public static String server = System.getProperty("hamrohospital.server", "http://www.clinic-portal.example");

    // Appended after "&" (or "?") to every request
    public static String security_code = "security_code=hamro_hospital_app";

    // Each URL ends exactly where its caller appends the next value (an offset, a name or an id).
    public static String hospital_main = server + "/api/hospitals?" + security_code + "&offset=";
    public static String hospital_search = server + "/api/hospital_search?" + security_code + "&offset=";
    public static String clinic_main = server + "/api/clinics?" + security_code + "&offset=";
    public static String clinic_search = server + "/api/clinic_search?" + security_code + "&offset=";
    public static String doctor_main = server + "/api/doctors?" + security_code + "&offset=";
    public static String doctor_search = server + "/api/doctor_search?" + security_code + "&offset=";
    public static String pharmacy = server + "/api/pharmacies?" + security_code + "&offset=";
    public static String pharmacy_search = server + "/api/pharmacy_search?" + security_code + "&offset=";
    public static String ambulance = server + "/api/ambulances?" + security_code + "&offset=";
    public static String ambulance_search = server + "/api/ambulance_search?" + security_code + "&offset=";
    public static String funeral_vehicle = server + "/api/funeral_vehicles?" + security_code + "&offset=";
    public static String funeral_vehicle_search = server + "/api/funeral_vehicle_search?" + security_code + "&offset=";
    public static String blood_bank = server + "/api/blood_banks?" + security_code + "&offset=";
    public static String hospital_specialization = server + "/api/hospital_detail?hospital_name=";
    public static String hospital_doctor = server + "/api/hospital_doctors?hospital_name=";
    public static String hosp_all_doctors = server + "/api/hospital_all_doctors?hospital_name=";
    public static String hosp_alldoc_search = server + "/api/hospital_doctor_search?" + security_code + "&offset=";
    public static String doctor_details = server + "/api/doctor_hospitals?doctor_name=";
    public static String doctor_timetable = server + "/api/doctor_timetable?doctor_name=";
    public static String specialization_doctor = server + "/api/specialization_doctors?specialization=";
    public static String spec_doctor_search = server + "/api/specialization_doctor_search?" + security_code + "&specialization=";
    public static String hosp_doc_spec = server + "/api/hospital_specialization_doctors?" + security_code;
    public static String first_aid = server + "/api/first_aid?" + security_code;
    public static String city = server + "/api/cities?" + security_code;
    public static String appointment_detail_url = server + "/api/appointments?user_id=";
    public static String change_password = server + "/api/change_password?" + security_code;
    public static String update_user = server + "/api/update_user?" + security_code;
    public static String login = server + "/api/login?" + security_code;
    public static String feedback = server + "/api/feedback?" + security_code;
    public static String news_list = server + "/api/news?" + security_code;
    public static String video_list = server + "/api/videos?" + security_code;
    public static String specialization_list = server + "/api/specializations?" + security_code;
    public static String package_list = server + "/api/hospital_packages?hospital_name=";
    public static String package_days = server + "/api/package_days?hospital_name=";
    public static String submit_package = server + "/api/submit_package?" + security_code;
    public static String time_slot = server + "/api/time_slots?doctor_id=";
    public static String submit_appointment = server + "/api/submit_appointment?" + security_code;

    // How often the greeting on the home screen is refreshed, in milliseconds
    public static long refresh_greeting_time = 60 * 1000;

    // Login state
    public static boolean isLogged = false;

    // Once per process: the language prompt of the tour, the first aid load, the location request
    public static boolean appInfoFirstRun = true;
    public static boolean check_load_firstaid = true;
    public static boolean location_request = false;

    // One-shot flags, each set by one screen and cleared by the screen that reads it
    public static boolean check_logged = false;
    public static boolean check_logout = false;
    public static boolean check_before_login = false;
    public static boolean check_language = false;
    public static boolean setting = false;
    public static boolean check_appointment_submit = false;
    public static boolean check_feedback = false;
    public static boolean check_passChanged = false;
    public static boolean check_updateUser = false;
    public static boolean check_doctorDetails = false;
    public static boolean check_timetable = false;
    public static boolean check_hosp_info = false;
    public static boolean check_hosp_service = false;
    public static boolean check_alarm_save = false;
    public static boolean check_alarm_updated = false;
    public static boolean check_alarm_edit = false;
    public static boolean check_alarm_duplicate = false;

    // Message shown by the home screen after a booking or a feedback
    public static String status_info;

    // The chosen city
    public static String city_name;

    // The chosen hospital
    public static int hospital_id;
    public static String hospital_name;
    public static String hospital_address;
    public static String hospital_contact;
    public static String hospital_image;
    public static int hospital_special;
    public static int hospital_feature;
    public static int hospital_package;

    // The chosen doctor and specialization
    public static int doctor_id;
    public static String doctor_name;
    public static String doctor_gender;
    public static String doctor_image;
    public static String doctor_spec;
    public static String doctor_info;
    public static String specialization;

    // The chosen health package
    public static String health_package_category;
    public static String image;
    public static String title;
    public static String price;
    public static String description;

    // The chosen news item and the list it came from
    public static String news_title;
    public static String news_image;
    public static String news_date;
    public static String news_url;
    public static String news_content;
    public static String news_shortContent;
    public static ArrayList<NewsArray> newsArray;
}
