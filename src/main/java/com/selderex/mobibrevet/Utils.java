/*
 * Looks up a subject's indexed color resource by name, and a subject by id from the PListTools
 * list.
 */
package com.selderex.mobibrevet;

import android.app.Activity;
import android.content.Context;

import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.Subject;

import java.util.List;

public class Utils {
    public static final Integer getSubjectColor(String sujetID, int index, Context activity){
        Integer ResID = null;
        if(sujetID != null && activity !=null){
            // Example: id "math" with index 2 looks up "colorMATH2"; getIdentifier returns 0 when
            // no such resource exists, so null comes back only for a null id or context, or if the
            // lookup throws.
            String colorName = "color" + sujetID.toUpperCase()+ index;
            try {
                ResID = activity.getResources().getIdentifier(colorName,"color", activity.getPackageName());
            }catch (Exception e){

            }
        }

        return ResID;
    }

    public static final Subject getSubject(String sujetID, Activity activity){

        PListTools plistTools = PListTools.getInstance(activity);
        List<Subject> allSubjects = plistTools.getSubjects();

        // Linear search by exact id; null when no subject matches.
        for (Subject subject : allSubjects) {
            if(subject.getId().equals(sujetID)){
                return subject;
            }
        }
        return null;
    }
}
