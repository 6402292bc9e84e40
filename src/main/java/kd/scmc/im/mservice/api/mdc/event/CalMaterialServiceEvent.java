/*
 * Event-service plugin that parses an event's source text as JSON and copies its settings into
 * protected fields for subclasses. A single JSON object is read once. A JSON array is read element
 * by element, so each scalar setting keeps the value from the last element that supplies it. Order
 * ids and entry ids from every element pile up in the two sets. Every path returns the event id.
 */
package kd.scmc.im.mservice.api.mdc.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

public class CalMaterialServiceEvent implements IEventServicePlugin {

    /**
     * Ids are stored through toString, so the number 5 and the string "5" become one entry. The
     * sets are not cleared between events handled by the same instance.
     */
    protected Set<String> manuEntryidSet = new HashSet<>(20);
    protected Set<String> manuidSet = new HashSet<>(20);

    protected String operate = "";
    protected String pageId = "";
    protected String modetype = "";
    protected String iscloseorder = "";

    protected String isautoflag = "";

    protected String isautocal = "";

    protected Map<String,String> mftentityMap = new HashMap<>(20);
    protected Map<String,String> omentityMap = new HashMap<>(20);



    @Override
    public Object handleEvent(KDBizEvent e) {

        Object jParamObject = JSONObject.parse(e.getSource());
        if(jParamObject ==null){
            return e.getEventId();
        }

        //判断参数类型
        if(jParamObject instanceof  JSONArray){
            JSONArray jarray = (JSONArray)jParamObject;
            for(int i=0;i<jarray.size();i++){
                JSONObject jparam = jarray.getJSONObject(i);

                initParam(jparam);

            }
        }else if(jParamObject instanceof JSONObject){
            JSONObject jparam = (JSONObject) jParamObject;

            initParam(jparam);
        }

        return e.getEventId();
    }

    /**
     * A missing or null key leaves the field's previous value in place. Both orderentryids and
     * orderids are read without a null check, so each parameter object must carry both arrays.
     */
    private void initParam( JSONObject jparam){

        if(jparam.get("operate")!=null) {
            this.operate = jparam.getString("operate");
        }
        if(jparam.get("modetype")!=null) {
            this.modetype = jparam.getString("modetype");
        }
        if(jparam.get("iscloseorder")!=null) {
            this.iscloseorder = jparam.getString("iscloseorder");
        }

        if(jparam.get("isautocal")!=null) {
            this.isautocal = jparam.getString("isautocal");
        }

        if(jparam.get("isautoflag")!=null) {
            this.isautoflag = jparam.getString("isautoflag");
        }


        if(jparam.get("pageId")!=null) {
            this.pageId = jparam.getString("pageId");
        }
        JSONArray orderentryids = (JSONArray) jparam.get("orderentryids");
        JSONArray orderids = (JSONArray)jparam.get("orderids");

        for(int i=0;i<orderentryids.size();i++){
            Object entryid = orderentryids.get(i);
            manuEntryidSet.add(entryid.toString());
        }

        for(int i=0;i<orderids.size();i++){
            Object pid = orderids.get(i);
            manuidSet.add(pid.toString());
        }

    }




}
