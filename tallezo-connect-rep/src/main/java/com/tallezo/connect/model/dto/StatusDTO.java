/*
 * Holds a status report: a message, an online flag, a MAC and a serial number, with a
 * Lombok-generated builder, accessors and constructors.
 */
package com.tallezo.connect.model.dto;

import com.tallezo.abstractions.dto.BaseDTO;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatusDTO extends BaseDTO {

    private String message;
    private boolean online;
    private String mac;
    private String serialNumber;
}
