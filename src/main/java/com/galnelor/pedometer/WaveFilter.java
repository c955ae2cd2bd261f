/*
 * Smooths samples with a moving average: each computeValue call writes one sample, truncated to
 * two decimals, into a circular buffer of summation_count slots and returns the mean of all slots.
 */
package com.galnelor.pedometer;

public class WaveFilter
{
    public  float threshold          = 0f;  //阀值
    public  int   summation_count    = 50;   //累加点数
    public  float current_filter_value   = 0f ;
    
    private float[] value_buf ;
    private int    count     = 0;
    
    public WaveFilter(float t, int c)
    {
        threshold       = t;
        summation_count = c;
        initValueBuf(summation_count);      // 分配空间
    }
    
    public WaveFilter()
    {
        initValueBuf(summation_count);      // 分配空间
    }
    
    private void initValueBuf(int count)
    {
        this.value_buf = new float[count];  //分配空间
    }
    
    public float computeValue(float value) // 滑动平均滤波，返回最近累加点数的平均值
    {
        current_filter_value=  0f;
       
        // Wraps the write index so the oldest slot is overwritten next.
        if(summation_count == count)
        {
            count = 0;
        }
        
        //截断保留两位小数
        value_buf[count++]= (float) ((int) (value * 100.0) / 100.0);
        
        for( int i=0; i< summation_count ; i++)
        {
            current_filter_value += value_buf[i];
        }
        
        // Divides by the full slot count, so until the buffer fills, the unwritten zero slots pull
        // the mean toward zero.
        return (current_filter_value / summation_count);
    }
    
}
