package com.renriza.mobilesdk;

interface ApiMarker
{
}
