/*
 * Debounces empty access-point lists. calculate returns true only on the second consecutive call
 * with size zero, then resets the count; any non-empty size also resets it. For example, sizes 0,0
 * return false,true, while 0,3,0 return false,false,false.
 */
package com.zentezo.g3wlan.client.wifimanager;

public class AccessPointsCounter {
        private int count = 0;
        public AccessPointsCounter() {}
        public boolean calculate(int ApListSize)
        {
                boolean bRet = false;
                if(ApListSize == 0)
                {
                        count++;
                        if(count >= 2)
                        {
                                clearCount();
                                bRet = true;
                        }
                }
                else
                {
                        clearCount();
                }
                return bRet;
        }       
        public void clearCount(){
                count = 0;
        }
}
