/*
 * Turns a stream of samples into peak and trough events and decides whether each peak-trough pair
 * counts as a step. isDetect must be called once per sample. It compares each sample with the one
 * before, first waiting for a fall that marks a peak and then for a rise that marks a trough. Once
 * both are seen, the pair is checked against threshold for height and against period_threshold for
 * the time from peak to trough, and the returned code says which case held.
 */
package com.galnelor.pedometer;

public class WaveDetecter
{
    public static final int WAVE_TOP    = 1;    //波峰
    public static final int WAVE_FALL   = 2;    //下降中
    public static final int WAVE_BOTTOM = 3;    //波谷
    public static final int WAVE_UP     = 4;    //上升中
    public static final int WAVE_TOO_LOW= 5;    //往复振幅太低
    public static final int WAVE_TOO_SOON= 6;   //上/下坡太快了
    public static final int WAVE_UNKNOW = 100;  //无效位
    
    public  float topvalue  = 0;                //最新上坡的峰值高度（但并不一定是地面峰值，可能未完成下坡）
    public  float bottomvalue = 0;              //最新下坡的谷值高度(但并不一定是地面谷值)
    private float lastvalue = 0;                //保存历史的值，即最新的值（但不一定是新发生的值）
    public  float threshold = 0;                //阀值（高度差）
    private boolean istop   = false;            //是否上到了坡顶部
    private boolean isbottom = false;           //是否下到了坡底部
    private long bottom_tick= 0;                //最新下坡的时间tick
    private long top_tick   = 0;                //最新上坡的时间tick
    public  long wave_period=-1;          //一个波形的周期
    public  long period_threshold = 0;          //波形的周期阀值，小于此值将不算步数

    public WaveDetecter(float t, long p)
    {
        threshold           = t;
        period_threshold    = p;
    }
    
    //构造方法
    public WaveDetecter()
    {
        
    }
    
    /*
     * 功能：检测波峰或波谷，波峰和波谷必须成对出现
     */
    public int isDetect(float currvalue)
    {
        int result      = WAVE_UNKNOW;  
        //确保波峰波谷动作必须成对出现
        if( !istop && !isbottom)
        {
            if( lastvalue > currvalue)  //下坡动作
            {
                // The previous sample was higher, so it becomes the peak; its time is the wall
                // clock at this call, so measured periods depend on how often samples arrive.
                istop = true ;
                topvalue = lastvalue;
                top_tick = System.currentTimeMillis();
                result = WAVE_TOP;
            }else
            {
                result = WAVE_UP;      //上升动作
            }
            
        }
        
        //波形往复检测
        else if( istop && !isbottom )
        {
            if( lastvalue < currvalue)  //上坡动作
            {
                // Mirrors the peak case: the previous, lower sample becomes the trough.
                isbottom = true ;
                bottomvalue = lastvalue;
                bottom_tick = System.currentTimeMillis();
                result = WAVE_BOTTOM;
            }else
            {
                result = WAVE_FALL;     //下坡动作
            }
        }
        // Saved after the branches so the next call compares against this sample.
        lastvalue = currvalue;

        if( istop && isbottom )
        {
            // Clearing both flags makes the next call look for a new peak, unless a check below
            // rejects the pair.
            isbottom = false ;
            istop    = false ;
            
            //波峰和波谷的范围太低，属于较小的移动
            if( Math.abs(topvalue - bottomvalue) <= threshold)
            {
                result  = WAVE_TOO_LOW;
                isbottom= false;
                // With istop left true, the rejected trough is dropped and the same peak is paired
                // with a later trough.
                istop   = true;
            }else
            {   
                //波形的周期太短，属于较快的移动
                wave_period = Math.abs(bottom_tick - top_tick);
                
                // The period is the gap in milliseconds from peak to trough; with period_threshold
                // 200, a peak at 1000 and a trough at 1150 give 150, which is rejected.
                if(wave_period < period_threshold)
                {
                    result  = WAVE_TOO_SOON;
                    isbottom= false;
                    istop    = true ;
                }else
                {
                    // Only accepted pairs get here, and result is still WAVE_BOTTOM, which is what
                    // the caller receives for a counted step.
                    System.out.printf("step......w:%f  period:%d result:%d\n",Math.abs(topvalue - bottomvalue),wave_period,result);
                }
            }
        }
        return result;
    }
}
